/*
 * Wraps an Apollo subscription call together with its client config and operation name, so that
 * ColdFusion code can run, cancel or copy it. cancel and isCanceled forward to the Apollo call.
 * clone and cachePolicy return new wrappers that carry the same config and name. Each execute
 * builds a CFGraphQLSubscriptionCallHandler from the given closures and the request context
 * current at call time, then hands that handler's callback to Apollo.
 */
package coldfusion.graphql.graphqlClient;

import coldfusion.filter.FusionContext;
import coldfusion.graphql.graphqlClient.config.CFGraphQLConfig;
import coldfusion.graphql.graphqlClient.metadata.CFGraphQLSubscriptionCallHandler;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Closure;

import com.apollographql.apollo.ApolloSubscriptionCall;

public class GraphQLSubscriptionCallImpl<T> implements GraphQLSubscriptionCall<T> {

    private ApolloSubscriptionCall apolloSubscriptionCall;
    private CFGraphQLConfig cfGraphQLConfig;
    private String operationName;

    public GraphQLSubscriptionCallImpl(ApolloSubscriptionCall apolloSubscriptionCall, CFGraphQLConfig cfGraphQLConfig, String operationName) {
        this.apolloSubscriptionCall = apolloSubscriptionCall;
        this.cfGraphQLConfig = cfGraphQLConfig;
        this.operationName = operationName;
    }


    @Override
    public void cancel() {
        apolloSubscriptionCall.cancel();
    }


    @Override
    public boolean isCanceled() {
        return apolloSubscriptionCall.isCanceled();
    }


    @Override
    public GraphQLSubscriptionCallImpl clone() {
        return new GraphQLSubscriptionCallImpl<>(apolloSubscriptionCall.clone(), cfGraphQLConfig, operationName);
    }


    /**
     * Returns a new wrapper around the result of Apollo's cachePolicy and leaves this one
     * unchanged.
     */
    public GraphQLSubscriptionCallImpl cachePolicy(ApolloSubscriptionCall.CachePolicy cachePolicy){
        return new GraphQLSubscriptionCallImpl<>(apolloSubscriptionCall.cachePolicy(cachePolicy), cfGraphQLConfig, operationName);
    }


    @Override
    public void execute(Closure onResponse, Closure onFailure, Closure onCompleted) {
        CFGraphQLSubscriptionCallHandler cfGraphQLSubscriptionCallHandler = new CFGraphQLSubscriptionCallHandler(
                onResponse,
                onFailure,
                onCompleted,
                FusionContext.getCurrent(),
                this,
                FusionContext.getCurrent().pageContext,
                RequestMonitorData.getCurrent()
        );
        apolloSubscriptionCall.execute(cfGraphQLSubscriptionCallHandler.getCallback());
    }


    @Override
    public void execute(Closure onConnected, Closure onResponse, Closure onFailure, Closure onCompleted, Closure onTerminated) {
        CFGraphQLSubscriptionCallHandler cfGraphQLSubscriptionCallHandler = new CFGraphQLSubscriptionCallHandler(
                onConnected,
                onResponse,
                onFailure,
                onCompleted,
                onTerminated,
                FusionContext.getCurrent(),
                FusionContext.getCurrent().pageContext,
                this,
                RequestMonitorData.getCurrent()
        );
        apolloSubscriptionCall.execute(cfGraphQLSubscriptionCallHandler.getCallback());
    }

    public CFGraphQLConfig getCfGraphQLConfig() {
        return cfGraphQLConfig;
    }


    public ApolloSubscriptionCall getApolloSubscriptionCall() {
        return apolloSubscriptionCall;
    }

    public String getOperationName() {
        return operationName;
    }
}
