package coldfusion.graphql.graphqlClient;

import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.graphql.client.GraphQLClient;
import coldfusion.graphql.graphqlClient.config.CFGraphQLConfig;
import coldfusion.graphql.graphqlClient.metadata.CFGraphQLConfigMetadata;
import coldfusion.log.CFLogs;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.datastore.JSONConverter;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Hands out one cached GraphQL client per configuration struct. The cache lives for the life of
 * the class and is never cleared.
 */
public class GraphQLClientProducer {

    private static final Map<Struct, GraphQLClient> graphQLClientMap = new HashMap<>();

    /**
     * Synchronized, so concurrent requests share the map safely and build one client per config.
     */
    public static synchronized GraphQLClient getClient(Struct inputConfig){

        CFGraphQLConfig cfGraphQLConfig = new CFGraphQLConfig();
        ValidatorFiller.INSTANCE.fillObject(
                cfGraphQLConfig,
                inputConfig,
                CFGraphQLConfigMetadata.getInstance().getConsumerMap()
        );

        boolean isRawHttpClient = cfGraphQLConfig.isRawHttpClient();

        // The monitoring id is Objects.hash over the struct's hashCode. For example, a hashCode of 5
        // gives 31 + 5 = 36, so the id is "36". The cache is keyed by the struct itself, so only equal
        // structs share one cached client.
        String graphQLClientId = Integer.toString(Objects.hash(inputConfig.hashCode()));
        GraphQLClient cfGraphQLClient = graphQLClientMap.get(inputConfig);

        // The raw-HTTP versus Apollo-backed choice and the monitoring persistence happen only on
        // the first request for a key. Later hits return the cached client unchanged.
        if(cfGraphQLClient == null){
            if(isRawHttpClient) {
                cfGraphQLClient = new GraphQLHTTPClient(inputConfig);
            }
            else{
                cfGraphQLClient = new CFGraphQLClientImpl(inputConfig);
            }
            graphQLClientMap.put(inputConfig, cfGraphQLClient);
            if(Configuration.INSTANCE.getMonitorSettings().isMonitoringEnabled()){
                // Monitoring failures are only logged, so the client is still cached and returned.
                try {
                    Map<String, Object> mapOfConfig = JSONConverter.toMap(cfGraphQLConfig);
                    PMTUtilsForGraphQlClient.persistClientMonitoringMetrics(mapOfConfig, graphQLClientId);
                    PMTUtilsForGraphQlClient.persistServerMonitoringMetrics(inputConfig);
                } catch (Exception e) {
                    CFLogs.MONITOR_LOG.error(RB.getString(GraphQLClientProducer.class, "MONITORING_DATA_PERSISTENCE_ERROR"), e);
                }
            }
        }

        return cfGraphQLClient;
    }
}
