/*
 * Names each GraphQL client operation and subscription callback event that the PMT monitoring
 * helpers record.
 */
package coldfusion.graphql.graphqlClient;

public enum PMTGraphQlApis {

    // QUERY MUTATION APIS
    GraphQL_query,
    GraphQL_mutation,
    GraphQL_subscription,

    GraphQL_execute,

    // RAW HTTP CLIENT
    GraphQL_fetchResponse,

    // SUBSCRIPTION CALLBACK
    GraphQL_enqueue,
    GraphQL_Subscription_onResponse,
    GraphQL_Subscription_onFailure,
    GraphQL_Subscription_onCompleted,
    GraphQL_Subscription_onTerminated,
    GraphQL_Subscription_onConnected;
}
