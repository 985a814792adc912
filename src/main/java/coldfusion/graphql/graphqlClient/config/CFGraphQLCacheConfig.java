/*
 * Holds a GraphQL client's cache settings as plain strings: cache headers, cache policy, response
 * fetcher, HTTP cache and normalized cache, each with a getter and setter. Nothing is parsed or
 * checked here, and every field starts null. The fields have package access, so classes in this
 * package can read them without the accessors.
 */
package coldfusion.graphql.graphqlClient.config;

public class CFGraphQLCacheConfig {
    String cacheHeaders;
    String cachePolicy;
    String responseFetcher;
    String httpCache;
    String normalizedCache;
    public String getCacheHeaders() {
        return cacheHeaders;
    }
    public void setCacheHeaders(String cacheHeaders) {
        this.cacheHeaders = cacheHeaders;
    }
    public String getCachePolicy() {
        return cachePolicy;
    }
    public void setCachePolicy(String cachePolicy) {
        this.cachePolicy = cachePolicy;
    }
    public String getResponseFetcher() {
        return responseFetcher;
    }
    public void setResponseFetcher(String responseFetcher) {
        this.responseFetcher = responseFetcher;
    }
    public String getHttpCache() {
        return httpCache;
    }
    public void setHttpCache(String httpCache) {
        this.httpCache = httpCache;
    }
    public String getNormalizedCache() {
        return normalizedCache;
    }
    public void setNormalizedCache(String normalizedCache) {
        this.normalizedCache = normalizedCache;
    }
    
}
