/*
 * Holds one shared map from subscription config keys to setters that convert a raw value and store
 * it on a CFGraphQLSubscriptionConfig. getInstance creates the instance lazily, and the private
 * constructor registers the three supported keys.
 */
package coldfusion.graphql.graphqlClient.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.graphql.graphqlClient.config.CFGraphQLSubscriptionConfig;

public class CFGraphQLSubscriptionConfigMetadata {
	/**
	 * volatile ensures that a thread seeing a non-null instance also sees its fully built map.
	 */
	private static volatile CFGraphQLSubscriptionConfigMetadata instance = null;
    private ConsumerMap<CFGraphQLSubscriptionConfig> consumerMap = new ConsumerMap<>();
    
    public static CFGraphQLSubscriptionConfigMetadata getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both passed the outer check from each creating one.
        if (instance == null) {
        	synchronized (CFGraphQLSubscriptionConfigMetadata.class) {
                if (instance == null) {
                    instance = new CFGraphQLSubscriptionConfigMetadata();
                }
			}
        }
        return instance;
    }

    private CFGraphQLSubscriptionConfigMetadata() {
        // websocket_url and subscription_heartbeat_timeunit are converted to strings, and
        // subscription_heartbeat_timeout to a long, before the setter stores them.
        consumerMap.put("websocket_url", new ConsumerValidator<>((graphQLSubscriptionConf, value) -> graphQLSubscriptionConf.setWebsocketUrl(FieldTypecastUtil.INSTANCE.getStringProperty(value)), null));
        consumerMap.put("subscription_heartbeat_timeout", new ConsumerValidator<>((graphQLSubscriptionConf, value) -> graphQLSubscriptionConf.setSubscription_heartbeat_timeout(FieldTypecastUtil.INSTANCE.getLongProperty(value)), null));
        consumerMap.put("subscription_heartbeat_timeunit", new ConsumerValidator<>((graphQLSubscriptionConf, value) -> graphQLSubscriptionConf.setSubscription_heartbeat_timeunit(FieldTypecastUtil.INSTANCE.getStringProperty(value)), null));
    }

	public ConsumerMap<CFGraphQLSubscriptionConfig> getConsumerMap() {
		return consumerMap;
	}

	public void setConsumerMap(ConsumerMap<CFGraphQLSubscriptionConfig> consumerMap) {
		this.consumerMap = consumerMap;
	}

	/**
	 * Replaces the shared instance; passing null makes the next getInstance call build a fresh
	 * one.
	 */
	public static void setInstance(CFGraphQLSubscriptionConfigMetadata instance) {
		CFGraphQLSubscriptionConfigMetadata.instance = instance;
	}

}
