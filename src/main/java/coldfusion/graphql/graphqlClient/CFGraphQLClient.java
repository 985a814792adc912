package coldfusion.graphql.graphqlClient;

import coldfusion.graphql.client.CustomScalar;
import coldfusion.graphql.client.GraphQLClient;

import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.IdleResourceCallback;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.cache.http.HttpCache;
import com.apollographql.apollo.cache.normalized.ApolloStoreOperation;
import com.apollographql.apollo.interceptor.ApolloInterceptor;
import com.apollographql.apollo.interceptor.ApolloInterceptorFactory;
import com.apollographql.apollo.internal.subscription.SubscriptionManager;
import com.apollographql.apollo.subscription.OnSubscriptionManagerStateChangeListener;
import com.apollographql.apollo.subscription.SubscriptionManagerState;

import java.util.List;

import okhttp3.HttpUrl;

/**
 * Contract for coldfusion.graphql client implementation.
 */
public interface CFGraphQLClient extends GraphQLClient {

    /**
     * Returns true if the current server can be contacted without failure
     */
    boolean serverOk();

    /**
     * Returns the Json introspection query result for server's schema as a String object
     */
    String getSchema(String clientOptions);

    /**
     * Returns the number of active calls in the client
     */
    int activeCallsCount();

    /**
     * Returns an Apollo client builder, so callers can set up a client through the Apollo API
     * rather than this interface.
     */
    ApolloClient.Builder newBuilder();

    /**
     * Adds an onSubscriptionManagerStateChangeListener listener.
     */
    void addOnSubscriptionManagerStateChangeListener(OnSubscriptionManagerStateChangeListener onSubscriptionManagerStateChangeListener);

    /**
     * Removes an onSubscriptionManagerStateChangeListener listener.
     */
    void removeOnSubscriptionManagerStateChangeListener(OnSubscriptionManagerStateChangeListener onSubscriptionManagerStateChangeListener);

    /**
     * Clears the http cache Store.
     */
    public void clearHttpCache();

    /**
     * Clears the normalized cache Store.
     */
    void clearNormalizedCache();

    /**
     * Same as the no-argument clearNormalizedCache, but the outcome arrives as a Boolean through
     * the Apollo store callback.
     */
    void clearNormalizedCache(ApolloStoreOperation.Callback<Boolean> callback);

    /**
     * Pairs with enableSubscriptions; use getSubscriptionManagerState to read the subscription
     * state.
     */
    void disableSubscriptions();

    void enableSubscriptions();

    List<ApolloInterceptorFactory> getApplicationInterceptorFactories();

    List<ApolloInterceptor> getApplicationInterceptors();

    HttpCache getHttpCache();

    ScalarTypeAdapters getScalarTypeAdapters();

    HttpUrl getServerUrl();

    SubscriptionManager getSubscriptionManager();

    SubscriptionManagerState getSubscriptionManagerState();

    /**
     * Registers an Apollo callback for when the client has no active calls; activeCallsCount gives
     * the same count on demand.
     */
    void idleCallback(IdleResourceCallback idleResourceCallback);

    /**
     * Pairs with stopBatchPoller; each start should have a matching stop.
     */
    void startBatchPoller();

    void stopBatchPoller();

    /**
     * Downloads the schema from the server and writes to the filePath indicated
     */
    void downloadSchema(String schemaName, String filePath);

    /**
     * Makes a query and returns the GraphQLCall object tied to this API call
     * @return GraphQLCallImpl
     */
    GraphQLCallImpl query(String queryName, Object queryVars);

    /**
     * Makes a mutation and returns the GraphQLCall object tied to this API call
     * @return GraphQLCallImpl
     */
    GraphQLCallImpl mutation(String mutationName, Object mutationVars);

    /**
     * Makes a subscription and returns the GraphQLCall object tied to this API call
     * @return GraphQLSubscriptionCallImpl
     */
    GraphQLSubscriptionCallImpl subscribe(String subscriptionName, Object subVars);

    /**
     * Shuts down this client.
     */
    void shutDown();

    /**
     * Builds a CustomScalar from a class name and a raw value, for use as a query, mutation or
     * subscription variable.
     */
    CustomScalar createCustomScalar(String className, Object value);
}
