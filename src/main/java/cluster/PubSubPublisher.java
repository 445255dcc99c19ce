package cluster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

/**
 * PubSubPublisher publishes balance status messages to the Jedis JedisCluster channels
 */
public class PubSubPublisher {

	private final Logger logger;
	private final String identifier;
	private final JedisCluster jedisCluster;

	public PubSubPublisher(final String identifier, final JedisCluster jedisCluster) {
		this.identifier = identifier;
		this.jedisCluster = jedisCluster;
		logger = LoggerFactory.getLogger(PubSubPublisher.class.getName() + " [" + this.identifier + "]");
	}

	/**
	 * Send status lease account is empty
	 * @param accountID
	 */
	public void publishEmptyLeaseStatus(long accountID) {
		// Messages are "Type:accountID:identifier", e.g. account 42 from pod-a gives
		// "EmptyLease:42:pod-a"; subscribers split on ':' and read the account ID as the second
		// field.
		String message = "EmptyLease:" + accountID + ":" + identifier;
		jedisCluster.publish("EmptyLeaseChannel", message);
	}

	/**
	 * Acknowledgement and completion messages share BalanceFreezeChannel and are told apart only
	 * by their prefix.
	 */
	public void ackFreezeRequest(long accountID) {
		String message = "ACKFreezeRequest:" + accountID + ":" + identifier;
		jedisCluster.publish("BalanceFreezeChannel", message);
	}

	/**
	 * Send status request complete and balance is frozen in this pod
	 * @param accountID
	 */
	public void publishCompletedFreeze(long accountID) {
		String message = "FreezeRequestComplete:" + accountID + ":" + identifier;
		jedisCluster.publish("BalanceFreezeChannel", message);
	}

	/**
	 * Send status request complete and balance can be unfreeze
	 * @param accountID
	 */
	public void publishCompletedUnfreeze(long accountID) {
		String message = "UnfreezeRequestComplete:" + accountID + ":" + identifier;
		jedisCluster.publish("BalanceFreezeChannel", message);
	}

}
