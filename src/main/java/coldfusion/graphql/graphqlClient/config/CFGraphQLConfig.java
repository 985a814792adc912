/*
 * Extends the shared GraphQL config with client-specific settings: a local schema path, the
 * service URL, an HTTP client map, an interceptor, a root folder, a raw-HTTP flag, and nested
 * subscription, batch and cache configs. Values are only stored and returned here. Unset
 * references stay null and rawHttpClient starts false. Monitoring reads the service URL and the
 * subscription config from this object when it records subscription callbacks.
 */
package coldfusion.graphql.graphqlClient.config;

import coldfusion.graphql.client.AbstractGraphQLConfig;

import java.util.Map;

public class CFGraphQLConfig extends AbstractGraphQLConfig {

    private String schemaLocalPath;
    private String serviceUrl;
    private Map httpClient;
    private String interceptor;
    private String rootFolder;
    private CFGraphQLSubscriptionConfig subscription;
    private CFGraphQLBatchConfig batchConfiguration;
    private CFGraphQLCacheConfig cfGraphQLCacheConfig;
    /**
     * Defaults to false when the setter is never called.
     */
    private boolean rawHttpClient = false;

    public String getSchemaLocalPath() {
        return schemaLocalPath;
    }

    public void setSchemaLocalPath(String schemaLocalPath) {
        this.schemaLocalPath = schemaLocalPath;
    }

    /**
     * The accessor name differs from the field serviceUrl; this is the value monitoring records as
     * service_url.
     */
    public String getGraphQLServiceURL() {
        return serviceUrl;
    }

    public void setGraphQLServiceURL(String graphQLServiceURL) {
        this.serviceUrl = graphQLServiceURL;
    }

    public Map getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(Map httpClient) {
        this.httpClient = httpClient;
    }

    public String getInterceptor() {
        return interceptor;
    }

    public void setInterceptor(String interceptor) {
        // the given value is ignored
    }

    /**
     * Returns the field named subscription, which stays null until the setter is called.
     * Subscription monitoring needs it set to read the WebSocket URL.
     */
    public CFGraphQLSubscriptionConfig getCfGraphQLSubscriptionConfig() {
        return subscription;
    }

    public void setCfGraphQLSubscriptionConfig(CFGraphQLSubscriptionConfig cfGraphQLSubscriptionConfig) {
        this.subscription = cfGraphQLSubscriptionConfig;
    }

    public CFGraphQLBatchConfig getCfGraphQLBatchConfig() {
        return batchConfiguration;
    }
    public void setCfGraphQLBatchConfig(CFGraphQLBatchConfig cfGraphQLBatchConfig) {
        this.batchConfiguration = cfGraphQLBatchConfig;
    }

    public CFGraphQLCacheConfig getCfGraphQLCacheConfig() {
        return cfGraphQLCacheConfig;
    }

    public void setCfGraphQLCacheConfig(CFGraphQLCacheConfig cfGraphQLCacheConfig) {
        this.cfGraphQLCacheConfig = cfGraphQLCacheConfig;
    }

    public boolean isRawHttpClient() {
        return rawHttpClient;
    }

    public void setRawHttpClient(boolean rawHttpClient) {
        this.rawHttpClient = rawHttpClient;
    }

    public String getRootFolder() {
        return rootFolder;
    }

    public void setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder;
    }

}
