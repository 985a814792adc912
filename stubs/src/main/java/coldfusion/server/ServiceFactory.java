/* Stand-in for the host server's service locator: not the host's code, only what the bundle calls. */
package coldfusion.server;

import coldfusion.graphql.client.AbstractGraphQLConfig;
import coldfusion.osgi.services.GraphQLClientService;
import coldfusion.runtime.Struct;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleContext;

/**
 * Finds the host's services.
 */
public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static GraphQLConfigService getGraphQLConfigService() {
        return new GraphQLConfigService();
    }

    /**
     * Turns a client config struct into a config object through the registered GraphQL client
     * service.
     */
    public static final class GraphQLConfigService {

        public AbstractGraphQLConfig transformToGraphQLConfig(Struct config) {
            BundleContext context = FelixUtil.getBundleContext();
            GraphQLClientService service = (GraphQLClientService) context.getService(
                    context.getServiceReference(GraphQLClientService.class.getName()));
            return service.getGraphQLClientConfig(config);
        }
    }
}
