package coldfusion.graphql.graphqlClient.config;

/**
 * Batching settings from batching_configuration: disabled, with a zero interval and size, until set.
 */
public class CFGraphQLBatchConfig {

    private boolean enabled;
    private long batchInterval;
    private int batchSize;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * In milliseconds, as batch_interval_ms gives it.
     */
    public long getBatchInterval() {
        return batchInterval;
    }

    public void setBatchInterval(long batchInterval) {
        this.batchInterval = batchInterval;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
