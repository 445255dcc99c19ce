/*
 * Dispatches messages from the subscribed channels to the balance manager. Each message is split
 * on colons. The first token, compared case-insensitively, selects the action, and the second is
 * parsed as the account ID. Later tokens are not read.
 */
package cluster;

import balance.BalanceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPubSub;

/**
 * PubSubSubscriber receives published status from Jedis JedisCluster channel listener
 */
public class PubSubSubscriber extends JedisPubSub {

	private final Logger logger;
	private final BalanceManager balanceManager;

	public PubSubSubscriber(BalanceManager balanceManager) {
		this.balanceManager = balanceManager;
		logger = LoggerFactory.getLogger(PubSubSubscriber.class.getName() + " [" + this.balanceManager.getIdentifier() + "]");
	}

	@Override
	public void onMessage(String channel, String message) {

		logger.debug("receive redis published message, channel {}, message {}", channel, message);
		// For example, EmptyLease:42:podA gives the tokens EmptyLease, 42 and podA, so
		// returnLeaseOnRequest(42) is called. Any other first token, such as the publisher's
		// ACKFreezeRequest, matches no branch and the message is dropped.
		String[] tokens = message.split(":");

		if (tokens[0].equalsIgnoreCase("EmptyLease")) {

			this.balanceManager.returnLeaseOnRequest(Long.parseLong(tokens[1]));

		} else if (tokens[0].equalsIgnoreCase("FreezeRequest")) {

			this.balanceManager.processAccFreezeRequest(Long.parseLong(tokens[1]));

		} else if (tokens[0].equalsIgnoreCase("UnfreezeRequest")) {

			this.balanceManager.processAccUnfreezeRequest(Long.parseLong(tokens[1]));

		}

	}

	@Override
	public void onSubscribe(String channel, int subscribedChannels) {
		logger.debug("subscribe redis channel success, channel {}, subscribedChannels {}", channel, subscribedChannels);
	}

	@Override
	public void onUnsubscribe(String channel, int subscribedChannels) {
		logger.debug("unsubscribe redis channel, channel {}, subscribedChannels {}", channel, subscribedChannels);
	}

}
