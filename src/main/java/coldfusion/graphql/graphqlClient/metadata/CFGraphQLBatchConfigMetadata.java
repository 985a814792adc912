/*
 * Keeps one shared table that turns batching settings, given as key/value pairs, into setter calls
 * on a CFGraphQLBatchConfig. getInstance builds the table lazily with double-checked locking.
 * CFGraphQLConfigMetadata uses this map when it fills a nested batching_configuration value.
 */
package coldfusion.graphql.graphqlClient.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.graphql.graphqlClient.config.CFGraphQLBatchConfig;

public class CFGraphQLBatchConfigMetadata {

    /**
     * Volatile, so a thread that passes the unlocked null check sees a fully built instance and
     * not one still under construction.
     */
    private static volatile CFGraphQLBatchConfigMetadata instance = null;

    private ConsumerMap<CFGraphQLBatchConfig> consumerMap = null;

    public static CFGraphQLBatchConfigMetadata getInstance() {
        if (instance == null) {
            synchronized (CFGraphQLBatchConfigMetadata.class) {
                if (instance == null) {
                    instance = new CFGraphQLBatchConfigMetadata();
                }
            }
        }
        return instance;
    }

    private CFGraphQLBatchConfigMetadata() {
        consumerMap = new ConsumerMap<>();
        // Each key converts its raw value before calling the setter: enabled becomes a boolean,
        // batch_interval_ms a long and max_batch_size an integer.
        consumerMap.put("enabled",
                new ConsumerValidator<CFGraphQLBatchConfig>((graphQLBatchConf, value) -> graphQLBatchConf.setEnabled(FieldTypecastUtil.INSTANCE.getBooleanProperty(value)), null));
        consumerMap.put("batch_interval_ms", new ConsumerValidator<CFGraphQLBatchConfig>((graphQLBatchConf, value) -> graphQLBatchConf.setBatchInterval(FieldTypecastUtil.INSTANCE.getLongProperty(value)), null));
        consumerMap.put("max_batch_size", new ConsumerValidator<CFGraphQLBatchConfig>((graphQLBatchConf, value) -> graphQLBatchConf.setBatchSize(FieldTypecastUtil.INSTANCE.getIntegerProperty(value)), null));
    }

    public ConsumerMap<CFGraphQLBatchConfig> getConsumerMap() {
        return consumerMap;
    }

    public void setConsumerMap(ConsumerMap<CFGraphQLBatchConfig> consumerMap) {
        this.consumerMap = consumerMap;
    }

    /**
     * Replaces the shared instance outright and takes no lock; callers that already hold the old
     * instance keep using it.
     */
    public static void setInstance(CFGraphQLBatchConfigMetadata instance) {
        CFGraphQLBatchConfigMetadata.instance = instance;
    }
}
