/* Stand-in for the host server's GraphQL client config: not the host's code, only what the bundle calls. */
package coldfusion.graphql.client;

/**
 * The names a GraphQL client config carries for monitoring.
 */
public abstract class AbstractGraphQLConfig {

    private String clientName;
    private String serviceName;

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
