/*
 * Returns a pod's unused lease on an account to the shared balance held in the Redis cluster, and
 * answers freeze and unfreeze requests. main builds the manager, then starts a listener on the two
 * channels whose subscriber calls back into the process methods. Leases live under
 * "lease:<account>:<identifier>" and balances under "balance:<account>".
 */
package balance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cluster.PubSubListener;
import cluster.PubSubPublisher;
import cluster.PubSubSubscriber;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * BalanceManager answers this pod's lease and freeze requests against the shared balances in the
 * Jedis JedisCluster
 */
public class BalanceManager {

	private final Logger logger;
	private final String identifier;
	private final JedisCluster jedisCluster;
	private final PubSubPublisher pubSubPublisher;

	public BalanceManager(final String identifier, final JedisCluster jedisCluster) {
		this.identifier = identifier;
		this.jedisCluster = jedisCluster;
		this.pubSubPublisher = new PubSubPublisher(identifier, jedisCluster);
		// The pod identifier is part of the logger name, so each pod's lines can be told apart.
		logger = LoggerFactory.getLogger(BalanceManager.class.getName() + " [" + this.identifier + "]");
	}

	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Move this pod's unused lease of the account, if it has one, back into the shared balance
	 * @param accountID
	 */
	public void returnLeaseOnRequest(long accountID) {
		// getDel reads and removes the key in one command, so a repeated request finds null and
		// cannot add the same lease twice.
		String lease = jedisCluster.getDel("lease:" + accountID + ":" + identifier);
		if (lease != null) {
			// INCRBY treats a missing balance key as 0; a lease of "30" on a balance of 100 leaves
			// 130.
			jedisCluster.incrBy("balance:" + accountID, Long.parseLong(lease));
			logger.info("returned lease {} of account {}", lease, accountID);
		}
	}

	/**
	 * Acknowledge the freeze, return this pod's lease of the account, then report it complete
	 * @param accountID
	 */
	public void processAccFreezeRequest(long accountID) {
		pubSubPublisher.ackFreezeRequest(accountID);
		// The lease is returned between the acknowledgement and the completion, so a completion
		// message means the balance already holds the lease.
		returnLeaseOnRequest(accountID);
		pubSubPublisher.publishCompletedFreeze(accountID);
	}

	/**
	 * Report the unfreeze of the account complete
	 * @param accountID
	 */
	public void processAccUnfreezeRequest(long accountID) {
		pubSubPublisher.publishCompletedUnfreeze(accountID);
	}

	/**
	 * Starts a pod: args are its identifier and host:port of a Redis Cluster node
	 */
	public static void main(String[] args) {
		// args[0] is the pod identifier and args[1] is host:port; fewer arguments throw
		// ArrayIndexOutOfBoundsException.
		BalanceManager balanceManager = new BalanceManager(args[0], new JedisCluster(HostAndPort.from(args[1])));
		new PubSubListener(args[0], balanceManager.jedisCluster, new PubSubSubscriber(balanceManager),
				new String[] { "EmptyLeaseChannel", "BalanceFreezeChannel" }).start();
	}

}
