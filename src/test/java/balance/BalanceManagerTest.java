/*
 * Integration tests that start one pod, "pod-t", through BalanceManager.main against a live
 * cluster node. A separate subscriber queues every message on BalanceFreezeChannel. Each test
 * publishes requests, then checks the replies and the lease and balance keys. The pod and the
 * queue are shared, so each test uses its own account number and drains the queue up to a known
 * completion message.
 */
package balance;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import cluster.PubSubPublisher;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPubSub;

/**
 * BalanceManagerTest runs a pod from its main against the Redis Cluster node in REDIS_NODE
 */
public class BalanceManagerTest {

	/**
	 * REDIS_NODE gives host:port of a cluster node, and localhost:7000 is used when it is unset.
	 */
	private static final String NODE = System.getenv().getOrDefault("REDIS_NODE", "localhost:7000");
	/**
	 * Filled by the observer thread and drained by awaitMessage; unbounded.
	 */
	private static final BlockingQueue<String> freezeChannel = new LinkedBlockingQueue<>();
	private static JedisCluster cluster;

	@BeforeClass
	public static void startPod() throws Exception {
		cluster = new JedisCluster(HostAndPort.from(NODE));
		// A second connection is needed because subscribe blocks its thread and connection.
		JedisCluster observer = new JedisCluster(HostAndPort.from(NODE));
		new Thread(() -> observer.subscribe(new JedisPubSub() {
			@Override
			public void onMessage(String channel, String message) {
				freezeChannel.add(message);
			}
		}, "BalanceFreezeChannel")).start();
		BalanceManager.main(new String[] { "pod-t", NODE });
		// the observer and the pod are both subscribed once a publish reaches two
		while (cluster.publish("BalanceFreezeChannel", "Ping") < 2) {
			Thread.sleep(50);
		}
	}

	/** Messages on BalanceFreezeChannel before the expected one, which must come within 5 s */
	private static List<String> awaitMessage(String expected) throws InterruptedException {
		List<String> before = new ArrayList<>();
		// poll returns null after 5 s, which never equals expected, so assertNotNull fails the
		// test; every other message is collected.
		for (String message; !expected.equals(message = freezeChannel.poll(5, TimeUnit.SECONDS)); before.add(message)) {
			assertNotNull("no " + expected, message);
		}
		return before;
	}

	@Test
	public void emptyLeaseReturnsLeaseToBalance() throws Exception {
		cluster.set("lease:1:pod-t", "30");
		cluster.set("balance:1", "100");
		new PubSubPublisher("pod-b", cluster).publishEmptyLeaseStatus(1);
		cluster.publish("BalanceFreezeChannel", "UnfreezeRequest:1");
		// pod-t's unfreeze completion is the point after which the earlier empty-lease message is
		// taken as handled.
		awaitMessage("UnfreezeRequestComplete:1:pod-t");
		// 100 + 30 = 130.
		assertEquals("130", cluster.get("balance:1"));
		assertNull(cluster.get("lease:1:pod-t"));
	}

	@Test
	public void freezeAcksReturnsLeaseAndCompletes() throws Exception {
		cluster.set("lease:2:pod-t", "7");
		cluster.set("balance:2", "0");
		cluster.publish("BalanceFreezeChannel", "FreezeRequest:2");
		// The ACK must come before the completion to be in the returned list.
		assertTrue(awaitMessage("FreezeRequestComplete:2:pod-t").contains("ACKFreezeRequest:2:pod-t"));
		assertEquals("7", cluster.get("balance:2"));
		assertNull(cluster.get("lease:2:pod-t"));
		// a pod without a lease still acknowledges and completes, and leaves the balance alone
		cluster.del("balance:3");
		// The lowercase type is expected to be handled like FreezeRequest.
		cluster.publish("BalanceFreezeChannel", "freezerequest:3");
		assertTrue(awaitMessage("FreezeRequestComplete:3:pod-t").contains("ACKFreezeRequest:3:pod-t"));
		// With no lease to return, incrBy never runs, so balance:3 stays absent.
		assertNull(cluster.get("balance:3"));
	}

	@Test
	public void otherTypesChangeNothing() throws Exception {
		cluster.set("lease:4:pod-t", "9");
		cluster.publish("BalanceFreezeChannel", "ACKFreezeRequest:4:pod-b");
		cluster.publish("BalanceFreezeChannel", "FreezeRequestComplete:4:pod-b");
		cluster.publish("BalanceFreezeChannel", "UnfreezeRequest:4");
		// The messages from pod-b must make pod-t send no ACK, and lease 9 stays untouched.
		assertFalse(awaitMessage("UnfreezeRequestComplete:4:pod-t").contains("ACKFreezeRequest:4:pod-t"));
		assertEquals("9", cluster.get("lease:4:pod-t"));
	}

}
