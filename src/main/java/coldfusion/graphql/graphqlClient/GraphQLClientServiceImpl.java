/*
 * Exposes the GraphQL client feature as a named service ("GRAPHQLCLIENT"). It hands out clients
 * from GraphQLClientProducer's cache, fills a config object from a struct, and checks connections.
 */
package coldfusion.graphql.graphqlClient;

import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.graphql.client.AbstractGraphQLConfig;
import coldfusion.graphql.client.GraphQLClient;
import coldfusion.graphql.graphqlClient.config.CFGraphQLConfig;
import coldfusion.graphql.graphqlClient.metadata.CFGraphQLConfigMetadata;
import coldfusion.osgi.services.GraphQLClientService;
import coldfusion.runtime.Struct;

public class GraphQLClientServiceImpl implements GraphQLClientService {

    @Override
    public GraphQLClient getGraphQLClient(Struct config) {
        // Delegates to the producer, so structs that are equal get the same cached client back.
        return GraphQLClientProducer.getClient(config);
    }

    @Override
    public AbstractGraphQLConfig getGraphQLClientConfig(Struct inputConfig) {

        // Fills the config the same way the producer does, but creates and caches no client.
        CFGraphQLConfig cfGraphQLConfig = new CFGraphQLConfig();
        ValidatorFiller.INSTANCE.fillObject(
                cfGraphQLConfig,
                inputConfig,
                CFGraphQLConfigMetadata.getInstance().getConsumerMap()
        );
        return cfGraphQLConfig;
    }

    @Override
    public String getName() {
        return "GRAPHQLCLIENT";
    }

    /**
     * A raw HTTP client has no Apollo client to check, so it passes once it is built.
     */
    @Override
    public boolean verifyConnection(Struct config) {
        GraphQLClient graphQLClient = getGraphQLClient(config);
        return !(graphQLClient instanceof CFGraphQLClientImpl) || ((CFGraphQLClientImpl) graphQLClient).serverOk();
    }
}
