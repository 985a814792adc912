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
        return GraphQLClientProducer.getClient(config);
    }

    /**
     * Validates and fills a config object from the struct without creating or caching a client.
     */
    @Override
    public AbstractGraphQLConfig getGraphQLClientConfig(Struct inputConfig) {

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
     * The config must not select the raw HTTP client. That produces a GraphQLHTTPClient, and this
     * cast then fails with ClassCastException.
     */
    @Override
    public boolean verifyConnection(Struct config) {
        CFGraphQLClientImpl graphQLClient = (CFGraphQLClientImpl) getGraphQLClient(config);
        return graphQLClient.serverOk();
    }
}
