/*
 * Runs one blocking subscription of the supplied subscriber to the given cluster channels on its
 * own thread, so whoever starts it is not held up. The thread's name is the class's toString text,
 * and its logger name carries the identifier.
 */
package cluster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

/**
 * PubSubListener controls the Jedis pub-sub JedisCluster subscriber thread
 */
public class PubSubListener extends Thread {

	private final Logger logger;
	private final PubSubSubscriber pubSubSubscriber;
	private final JedisCluster jedisCluster;
	private final String[] channels;

	public PubSubListener(final String identifier, final JedisCluster jedisCluster, final PubSubSubscriber pubSubSubscriber, String[] channels) {
		super(PubSubListener.class.toString());
		this.pubSubSubscriber = pubSubSubscriber;
		this.jedisCluster = jedisCluster;
		this.channels = channels;
		logger = LoggerFactory.getLogger(PubSubListener.class.getName() + " [" + identifier + "]");
	}

	@Override
	public void run() {
		logger.debug("Inside PubSubListener");
		try {
			// call listener in separate thread and it should block!
			jedisCluster.subscribe(pubSubSubscriber, channels); 
		} catch (Exception e) {
			// Any failure is only logged, after which run returns and the thread ends.
			logger.error("subscribe channel error", e);
		}

	}

}
