/* Stand-in for the host server's GraphQL client service interface: not the host's code, only what the bundle uses. */
package coldfusion.osgi.services;

import coldfusion.graphql.client.AbstractGraphQLConfig;
import coldfusion.graphql.client.GraphQLClient;
import coldfusion.runtime.Struct;

/**
 * The service the GraphQL client bundle registers for host scripts.
 */
public interface GraphQLClientService {

    GraphQLClient getGraphQLClient(Struct config);

    AbstractGraphQLConfig getGraphQLClientConfig(Struct config);

    String getName();

    boolean verifyConnection(Struct config);
}
