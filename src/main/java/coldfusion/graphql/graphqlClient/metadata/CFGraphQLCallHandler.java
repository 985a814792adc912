/*
 * Bridges an asynchronous Apollo call back into CFML closures. The constructor snapshots the page
 * and fusion contexts and builds an ApolloCall.Callback. When Apollo reports a result or a
 * failure, that callback turns it into a struct with CFGraphQLUtils and queues a CallableUDFMethod
 * on the shared Executor, which runs the chosen closure with the struct and the GraphQLCall.
 * Callers pass the object from getCallback to Apollo.
 */
package coldfusion.graphql.graphqlClient.metadata;

import coldfusion.filter.FusionContext;
import coldfusion.graphql.graphqlClient.CFGraphQLClientException;
import coldfusion.graphql.graphqlClient.CFGraphQLClientImpl;
import coldfusion.graphql.graphqlClient.CFGraphQLUtils;
import coldfusion.graphql.graphqlClient.GraphQLCall;
import coldfusion.graphql.graphqlClient.GraphQLCallImpl;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Closure;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.runtime.async.CallableUDFMethod;
import coldfusion.runtime.async.Executor;
import coldfusion.util.DateUtils;
import coldfusion.util.RB;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;

import org.jetbrains.annotations.NotNull;

public class CFGraphQLCallHandler {

    private Closure onResponse;
    private Closure onFailure;
    private ApolloCall.Callback callback;
    private NeoPageContext pageContext;
    private FusionContext fusionContext;
    private GraphQLCall graphQLCall;
    private RequestMonitorData rmd;
    /**
     * Epoch milliseconds taken when the handler is built; each callback pairs it with its own
     * response time in the struct it builds.
     */
    private long requestTime;

    public CFGraphQLCallHandler(Closure onResponse, Closure onFailure, FusionContext fusionContext,
                                GraphQLCall graphQLCall, NeoPageContext pageContext, RequestMonitorData rmd) {
        this.onFailure = onFailure;
        this.onResponse = onResponse;
        this.graphQLCall = graphQLCall;
        this.rmd = rmd;
        requestTime = DateUtils.getDefaultCalendar().getTimeInMillis();
        // Cloning gives the queued closure contexts and a hidden scope that are separate objects
        // from the caller's, for use on another thread; the cloned page context is then pointed at
        // the cloned fusion context so the two stay linked.
        try {
            this.pageContext = (NeoPageContext) pageContext.clone();
            this.fusionContext = (FusionContext) fusionContext.clone();
            this.fusionContext.hiddenScope = (Scope) fusionContext.hiddenScope.clone();
            this.pageContext.setFusionContext(this.fusionContext);
        } catch (Exception e) {
            this.pageContext = pageContext;
            this.fusionContext = fusionContext;
        }
        callback = new ApolloCall.Callback() {
            public void onResponse(@NotNull Response response) {
                try {
                    long responseTime = System.currentTimeMillis();
                    // The closure receives two arguments: the response struct, built with the
                    // call's scalar type adapters, and the GraphQLCall itself.
                    Object[] args = new Object[]{
                            CFGraphQLUtils.populateResponseStruct(response, ((GraphQLCallImpl) graphQLCall).getScalarTypeAdapters(), requestTime, responseTime),
                            graphQLCall};
                    // The handler's copies of the contexts, not the request's own.
                    CallableUDFMethod callableUDFMethod = new CallableUDFMethod(onResponse, args, CFGraphQLCallHandler.this.fusionContext,
                            CFGraphQLCallHandler.this.pageContext, rmd);
                    // The closure is queued here rather than run, so the Apollo callback thread
                    // does not wait for it.
                    Executor.getInstance().submit(callableUDFMethod);
                } catch (Throwable exception) {
                    // Any error while building the struct or queueing the task is rethrown as a
                    // CFGraphQLClientException tagged onResponse.
                    throw new CFGraphQLClientException(
                            RB.getString(CFGraphQLClientImpl.class, "GRAPHQL_CALL_ERROR",
                                    "[onResponse]"),
                            exception);
                }

            }

            public void onFailure(@NotNull ApolloException exception) {
                try {
                    long responseTime = System.currentTimeMillis();
                    // A failure uses the same two-argument shape, with exception details in place
                    // of the response.
                    Object[] args = new Object[]{
                            CFGraphQLUtils.populateExceptionDetails(exception, requestTime, responseTime),
                            graphQLCall};
                    // Falls back to the response handler when no failure handler was given
                    Closure handler = onFailure != null ? onFailure : onResponse;
                    CallableUDFMethod callableUDFMethod = new CallableUDFMethod(handler, args, CFGraphQLCallHandler.this.fusionContext,
                            CFGraphQLCallHandler.this.pageContext, rmd);
                    Executor.getInstance().submit(callableUDFMethod);
                } catch (Throwable ex) {
                    throw new CFGraphQLClientException(
                            RB.getString(CFGraphQLClientImpl.class, "GRAPHQL_CALL_ERROR",
                                    "[onFailure]"),
                            ex);
                }
            }
        };
    }

    public GraphQLCall getGraphQLCall() {
        return graphQLCall;
    }

    public ApolloCall.Callback getCallback() {
        return callback;
    }
}
