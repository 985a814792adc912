/*
 * Holds a GraphQL subscription's WebSocket URL and its heartbeat timeout, with the time unit kept
 * as a string. The heartbeat accessors use snake_case names over camelCase fields. The timeout
 * defaults to 0 and the unit to null, and nothing here converts or checks the unit.
 */
package coldfusion.graphql.graphqlClient.config;

public class CFGraphQLSubscriptionConfig {

    private String websocketUrl;
    private long subscriptionHeartbeatTimeout;
    private String subscriptionHeartbeatTimeunit;

    public String getWebsocketUrl() {
        return websocketUrl;
    }

    public void setWebsocketUrl(String websocketUrl) {
        this.websocketUrl = websocketUrl;
    }

    public long getSubscription_heartbeat_timeout() {
        return subscriptionHeartbeatTimeout;
    }

    public void setSubscription_heartbeat_timeout(long subscription_heartbeat_timeout) {
        this.subscriptionHeartbeatTimeout = subscription_heartbeat_timeout;
    }

    public String getSubscription_heartbeat_timeunit() {
        return subscriptionHeartbeatTimeunit;
    }

    public void setSubscription_heartbeat_timeunit(String subscription_heartbeat_timeunit) {
        this.subscriptionHeartbeatTimeunit = subscription_heartbeat_timeunit;
    }

}
