/*
 * Maps each key of a GraphQL client configuration to code that applies it to a CFGraphQLConfig.
 * Plain keys are converted and passed to one setter. The nested keys build a fresh sub-config and
 * fill it through ValidatorFiller, using the key table of the batch, cache or subscription
 * metadata singleton. That way a whole tree of settings is applied by one lookup per key. As with
 * its sibling tables, getInstance builds this one once with double-checked locking.
 */
package coldfusion.graphql.graphqlClient.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.graphql.graphqlClient.config.CFGraphQLBatchConfig;
import coldfusion.graphql.graphqlClient.config.CFGraphQLCacheConfig;
import coldfusion.graphql.graphqlClient.config.CFGraphQLConfig;
import coldfusion.graphql.graphqlClient.config.CFGraphQLSubscriptionConfig;

public class CFGraphQLConfigMetadata {
    private static volatile CFGraphQLConfigMetadata instance = null;
    private ConsumerMap<CFGraphQLConfig> consumerMap;
    /**
     * The shared ValidatorFiller, kept so the nested entries can fill sub-objects from their own
     * key tables.
     */
    private ValidatorFiller filler;

    public static CFGraphQLConfigMetadata getInstance() {
        if (instance == null) {
            synchronized (CFGraphQLConfigMetadata.class) {
                if (instance == null) {
                    instance = new CFGraphQLConfigMetadata();
                }
            }
        }
        return instance;
    }

    /**
     * Every entry is added in this one pass, but the nested entries call the sibling getInstance
     * methods only when a matching key is applied, not during construction.
     */
    private CFGraphQLConfigMetadata() {
        consumerMap = new ConsumerMap<>();
        this.filler = ValidatorFiller.INSTANCE;
        consumerMap.put("client_name", new ConsumerValidator<CFGraphQLConfig>(
                (cfGraphQLConfig, value) -> cfGraphQLConfig.setClientName(FieldTypecastUtil.INSTANCE.getStringProperty(value)),
                null));
        consumerMap.put("service_name", new ConsumerValidator<CFGraphQLConfig>(
                (cfGraphQLConfig, value) -> cfGraphQLConfig.setServiceName(FieldTypecastUtil.INSTANCE.getStringProperty(value)),
                null));
        consumerMap.put("schema_path", new ConsumerValidator<CFGraphQLConfig>(
                (cfGraphQLConfig, value) -> cfGraphQLConfig.setSchemaLocalPath(FieldTypecastUtil.INSTANCE.getStringProperty(value)),
                null));
        consumerMap.put("service_url", new ConsumerValidator<CFGraphQLConfig>(
                (cfGraphQLConfig, value) -> cfGraphQLConfig.setGraphQLServiceURL(FieldTypecastUtil.INSTANCE.getStringProperty(value)),
                null));
        // The headers value is read as a map and passed to setHttpClient, not to a setter named
        // for headers.
        consumerMap.put("headers", new ConsumerValidator<CFGraphQLConfig>(
                (cfGraphQLConfig, value) -> cfGraphQLConfig.setHttpClient(FieldTypecastUtil.INSTANCE.getMapProperty(value)),
                null));
        consumerMap.put("interceptor", new ConsumerValidator<CFGraphQLConfig>(
                (cfGraphQLConfig, value) -> cfGraphQLConfig.setInterceptor(FieldTypecastUtil.INSTANCE.getStringProperty(value)),
                null));
        // The value is converted to a string-keyed map whose keys are looked up in the
        // subscription table; a new config object is built on each call rather than updating one
        // already set.
        consumerMap.put("subscription_configuration", new ConsumerValidator<CFGraphQLConfig>(
                (cfGraphQLConfig, value) -> {
                    CFGraphQLSubscriptionConfig cfGraphQLSubscriptionConfig = new CFGraphQLSubscriptionConfig();
                    this.filler.fillObject(cfGraphQLSubscriptionConfig, FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(value), CFGraphQLSubscriptionConfigMetadata.getInstance().getConsumerMap());
                    cfGraphQLConfig.setCfGraphQLSubscriptionConfig(cfGraphQLSubscriptionConfig);
                }, null));
        // A top-level websocket_url gives the subscription config that one nested in
        // subscription_configuration would.
        consumerMap.put("websocket_url", new ConsumerValidator<CFGraphQLConfig>(
                (cfGraphQLConfig, value) -> {
                    // Builds a new subscription config that holds only the URL and passes it to
                    // the same setter the nested key uses, so when both keys appear the outcome
                    // depends on which one is applied last.
                    CFGraphQLSubscriptionConfig cfGraphQLSubscriptionConfig = new CFGraphQLSubscriptionConfig();
                    cfGraphQLSubscriptionConfig.setWebsocketUrl(FieldTypecastUtil.INSTANCE.getStringProperty(value));
                    cfGraphQLConfig.setCfGraphQLSubscriptionConfig(cfGraphQLSubscriptionConfig);
                }, null));
        consumerMap.put("batching_configuration", new ConsumerValidator<CFGraphQLConfig>(
                (cfGraphQLConfig, value) -> {
                    // Follows the subscription entry's pattern, driven by the batch table's keys:
                    // enabled, batch_interval_ms and max_batch_size.
                    CFGraphQLBatchConfig cfGraphQLBatchConfig = new CFGraphQLBatchConfig();
                    this.filler.fillObject(cfGraphQLBatchConfig, FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(value), CFGraphQLBatchConfigMetadata.getInstance().getConsumerMap());
                    cfGraphQLConfig.setCfGraphQLBatchConfig(cfGraphQLBatchConfig);
                }, null));
        consumerMap.put("cache_configuration", new ConsumerValidator<CFGraphQLConfig>(
                (cfGraphQLConfig, value) -> {
                    // Cache keys are filled the same way, and all four arrive as strings.
                    CFGraphQLCacheConfig cfGraphQLCacheConfig = new CFGraphQLCacheConfig();
                    this.filler.fillObject(cfGraphQLCacheConfig, FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(value), CFGraphQLCacheConfigMetadata.getInstance().getConsumerMap());
                    cfGraphQLConfig.setCfGraphQLCacheConfig(cfGraphQLCacheConfig);
                }, null));
        // The value goes through the shared typecast helper as a boolean before it reaches the
        // setter.
        consumerMap.put("raw_http_client", new ConsumerValidator<CFGraphQLConfig>(
                (cfGraphQLConfig, value) -> cfGraphQLConfig.setRawHttpClient(FieldTypecastUtil.INSTANCE.getBooleanProperty(value)),
                null));
        consumerMap.put("root_package_name", new ConsumerValidator<CFGraphQLConfig>(
                (cfGraphQLConfig, value) -> cfGraphQLConfig.setRootFolder(FieldTypecastUtil.INSTANCE.getStringProperty(value)),
                null));
    }

    public ConsumerMap<CFGraphQLConfig> getConsumerMap() {
        return consumerMap;
    }

    public void setConsumerMap(ConsumerMap<CFGraphQLConfig> consumerMap) {
        this.consumerMap = consumerMap;
    }

    /**
     * Replaces the singleton without locking; the nested entries read the sibling singletons each
     * time they run, so swapping one of those takes effect on the next fill.
     */
    public static void setInstance(CFGraphQLConfigMetadata instance) {
        CFGraphQLConfigMetadata.instance = instance;
    }
}
