/*
 * Bridges Apollo subscription events to ColdFusion closures. Each constructor stores the closures,
 * makes private copies of the page and fusion contexts, and builds one
 * ApolloSubscriptionCall.Callback. Each callback method packs the event data with the
 * GraphQLSubscriptionCall, wraps the matching closure in a CallableUDFMethod and submits it to the
 * shared async Executor. In a finally block, it also reports its arguments and start time to the
 * subscription monitoring utility. getCallback exposes that callback so it can be registered on an
 * Apollo subscription, and getGraphQLCall exposes the call object the closures receive.
 */
package coldfusion.graphql.graphqlClient.metadata;

import coldfusion.filter.FusionContext;
import coldfusion.graphql.graphqlClient.CFGraphQLClientException;
import coldfusion.graphql.graphqlClient.CFGraphQLClientImpl;
import coldfusion.graphql.graphqlClient.GraphQLSubscriptionCall;
import coldfusion.graphql.graphqlClient.PMTGraphQlApis;
import coldfusion.graphql.graphqlClient.PMTUtilsForGraphQlClient;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Closure;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.runtime.async.CallableUDFMethod;
import coldfusion.runtime.async.Executor;
import coldfusion.util.DateUtils;
import coldfusion.util.RB;

import com.apollographql.apollo.ApolloSubscriptionCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;

import org.jetbrains.annotations.NotNull;

public class CFGraphQLSubscriptionCallHandler {

	/**
	 * Resource-bundle key for dispatch errors; each callback passes its own bracketed name, such
	 * as "[onFailure]", so the message shows which event failed.
	 */
	private static final String GRAPHQL_SUBSCRIPTION_CALL_ERROR_ID = "GRAPHQL_SUBSCRIPTION_CALL_ERROR";

	/**
	 * Closure run for each incoming subscription response; it receives the Response followed by
	 * the subscription call.
	 */
	private Closure onResponse;

	/**
	 * Closure run when Apollo reports an ApolloException; it receives the exception followed by
	 * the subscription call.
	 */
	private Closure onFailure;

	private Closure onTerminated;

	private Closure onConnected;

	private Closure onCompleted;

	private ApolloSubscriptionCall.Callback callback;

	/**
	 * Context copies made in the constructor and shared by every callback invocation, so closures
	 * submitted later do not run on the caller's live objects.
	 */
	private NeoPageContext pageContext;

	private FusionContext fusionContext;

	/**
	 * Monitoring data passed both to each CallableUDFMethod and to the monitoring call after each
	 * event.
	 */
	private RequestMonitorData rmd;

	private GraphQLSubscriptionCall graphQLSubscriptionCall;

	public CFGraphQLSubscriptionCallHandler(Closure onConnected, Closure onResponse, Closure onFailure, Closure onCompleted, Closure onTerminated, FusionContext fusionContext,
			NeoPageContext neoPageContext, GraphQLSubscriptionCall graphQLSubscriptionCall, RequestMonitorData rmd) {
		this.onCompleted = onCompleted;
		this.onConnected = onConnected;
		this.onFailure = onFailure;
		this.onResponse = onResponse;
		this.onTerminated = onTerminated;
		this.graphQLSubscriptionCall = graphQLSubscriptionCall;
		this.rmd = rmd;
		// Clones the page and fusion contexts so work submitted from the callbacks keeps its own
		// context state.
		try {
			this.pageContext = (NeoPageContext) neoPageContext.clone();
			this.fusionContext = (FusionContext) fusionContext.clone();
			// The hidden scope is cloned and assigned separately, so the copied fusion context
			// does not hold the same hidden scope object as the original.
			this.fusionContext.hiddenScope = (Scope) fusionContext.hiddenScope.clone();
			// Points the copied page context at the copied fusion context, so the two copies refer
			// to each other rather than to the originals.
			this.pageContext.setFusionContext(this.fusionContext);
		} catch (Exception e) {
			// If any clone step throws, both fields fall back to the objects that were passed in,
			// and the callbacks then share them.
			pageContext = neoPageContext;
			this.fusionContext = fusionContext;
		}
		// The callback methods capture the constructor's closure, call and rmd parameters.
		// pageContext and fusionContext are read from the fields, so they pick up the copies, or
		// the originals after a failed clone.
		this.callback = new ApolloSubscriptionCall.Callback() {
			@Override
			public void onResponse(@NotNull Response response) {
				// Start time in milliseconds, taken before dispatch and handed to the monitoring
				// call in the finally block.
				long threadStartTime = DateUtils.getDefaultCalendar().getTimeInMillis();
				// Argument order is Response first, then the subscription call; the closure sees
				// them in that order.
				Object[] args = new Object[2];
				try {
					args[0] = response;
					args[1] = graphQLSubscriptionCall;
					CallableUDFMethod callableUDFMethod = new CallableUDFMethod(onResponse, args, CFGraphQLSubscriptionCallHandler.this.fusionContext, pageContext, rmd);
					// Hands the closure to the shared async executor instead of running it on the
					// thread that delivered the event.
					Executor.getInstance().submit(callableUDFMethod);
				} catch (Throwable ex) {
					// Any Throwable raised while building or submitting the task is rethrown as
					// CFGraphQLClientException, with the original kept as its cause.
					throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, GRAPHQL_SUBSCRIPTION_CALL_ERROR_ID, "[onResponse]"), ex);
				} finally {
					// Runs whether submission succeeded or threw, so every event is recorded with
					// the args built so far.
					PMTUtilsForGraphQlClient.subscriptionCallbacksMonitoring(args, rmd, threadStartTime, PMTGraphQlApis.GraphQL_Subscription_onResponse);
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException apolloException) {
				long threadStartTime = DateUtils.getDefaultCalendar().getTimeInMillis();
				Object[] args = new Object[2];
				try {
					// For failures, the exception takes the first slot and the subscription call
					// the second.
					args[0] = apolloException;
					args[1] = graphQLSubscriptionCall;
					CallableUDFMethod callableUDFMethod = new CallableUDFMethod(onFailure, args, CFGraphQLSubscriptionCallHandler.this.fusionContext, pageContext, rmd);
					Executor.getInstance().submit(callableUDFMethod);
				} catch (Throwable ex) {
					throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, GRAPHQL_SUBSCRIPTION_CALL_ERROR_ID, "[onFailure]"), ex);
				} finally {
					PMTUtilsForGraphQlClient.subscriptionCallbacksMonitoring(args, rmd, threadStartTime, PMTGraphQlApis.GraphQL_Subscription_onFailure);
				}
			}

			@Override
			public void onCompleted() {
				long threadStartTime = DateUtils.getDefaultCalendar().getTimeInMillis();
				// Completion carries no event data, so the closure receives only the subscription
				// call.
				Object[] args = new Object[1];
				try {
					args[0] = graphQLSubscriptionCall;
					CallableUDFMethod callableUDFMethod = new CallableUDFMethod(onCompleted, args, CFGraphQLSubscriptionCallHandler.this.fusionContext, pageContext, rmd);
					Executor.getInstance().submit(callableUDFMethod);
				} catch (Throwable ex) {
					throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, GRAPHQL_SUBSCRIPTION_CALL_ERROR_ID, "[onCompleted]"), ex);
				} finally {
					PMTUtilsForGraphQlClient.subscriptionCallbacksMonitoring(args, rmd, threadStartTime, PMTGraphQlApis.GraphQL_Subscription_onCompleted);
				}
			}

			@Override
			public void onTerminated() {
				long threadStartTime = DateUtils.getDefaultCalendar().getTimeInMillis();
				Object[] args = new Object[2];
				try {
					args[0] = graphQLSubscriptionCall;
					CallableUDFMethod callableUDFMethod = new CallableUDFMethod(onTerminated, args, CFGraphQLSubscriptionCallHandler.this.fusionContext, pageContext, rmd);
					Executor.getInstance().submit(callableUDFMethod);
				} catch (Throwable ex) {
					throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, GRAPHQL_SUBSCRIPTION_CALL_ERROR_ID, "[onTerminated]"), ex);
				} finally {
					PMTUtilsForGraphQlClient.subscriptionCallbacksMonitoring(args, rmd, threadStartTime, PMTGraphQlApis.GraphQL_Subscription_onTerminated);
				}
			}

			@Override
			public void onConnected() {
				long threadStartTime = DateUtils.getDefaultCalendar().getTimeInMillis();
				Object[] args = new Object[2];
				try {
					args[0] = graphQLSubscriptionCall;
					CallableUDFMethod callableUDFMethod = new CallableUDFMethod(onConnected, args, CFGraphQLSubscriptionCallHandler.this.fusionContext, pageContext, rmd);
					Executor.getInstance().submit(callableUDFMethod);
				} catch (Throwable ex) {
					throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, GRAPHQL_SUBSCRIPTION_CALL_ERROR_ID, "[onConnected]"), ex);
				} finally {
					PMTUtilsForGraphQlClient.subscriptionCallbacksMonitoring(args, rmd, threadStartTime, PMTGraphQlApis.GraphQL_Subscription_onConnected);
				}
			}

		};
	}

	/**
	 * Returns the subscription call object that the callbacks pass to the closures.
	 */
	public GraphQLSubscriptionCall getGraphQLCall() {
		return graphQLSubscriptionCall;
	}

	/**
	 * Variant taking only the response, failure and completion closures, with the subscription
	 * call placed before the page context in the parameter list.
	 */
	public CFGraphQLSubscriptionCallHandler(final Closure onResponse, final Closure onFailure, final Closure onCompleted, final FusionContext fusionContext,
			final GraphQLSubscriptionCall graphQLSubscriptionCall, final NeoPageContext neoPageContext, final RequestMonitorData rmd) {
		this.onFailure = onFailure;
		this.onResponse = onResponse;
		this.onCompleted = onCompleted;
		try {
			// Uses the same clone-then-fallback sequence as the other constructor.
			this.pageContext = (NeoPageContext) neoPageContext.clone();
			this.fusionContext = (FusionContext) fusionContext.clone();
			this.fusionContext.hiddenScope = (Scope) fusionContext.hiddenScope.clone();
			this.pageContext.setFusionContext(this.fusionContext);
			this.rmd = rmd;
		} catch (Exception e) {
			pageContext = neoPageContext;
			this.fusionContext = fusionContext;
		}
		// Builds the same five dispatching callback methods as the other constructor.
		this.callback = new ApolloSubscriptionCall.Callback() {

			@Override
			public void onResponse(@NotNull Response response) {
				long threadStartTime = DateUtils.getDefaultCalendar().getTimeInMillis();
				Object[] args = new Object[2];
				try {
					args[0] = response;
					args[1] = graphQLSubscriptionCall;
					CallableUDFMethod callableUDFMethod = new CallableUDFMethod(onResponse, args, CFGraphQLSubscriptionCallHandler.this.fusionContext, pageContext, rmd);
					Executor.getInstance().submit(callableUDFMethod);
				} catch (Throwable ex) {
					throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, GRAPHQL_SUBSCRIPTION_CALL_ERROR_ID, "[onResponse]"), ex);
				} finally {
					PMTUtilsForGraphQlClient.subscriptionCallbacksMonitoring(args, rmd, threadStartTime, PMTGraphQlApis.GraphQL_Subscription_onResponse);
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException apolloException) {
				long threadStartTime = DateUtils.getDefaultCalendar().getTimeInMillis();
				Object[] args = new Object[2];
				try {
					args[0] = apolloException;
					args[1] = graphQLSubscriptionCall;
					CallableUDFMethod callableUDFMethod = new CallableUDFMethod(onFailure, args, CFGraphQLSubscriptionCallHandler.this.fusionContext, pageContext, rmd);
					Executor.getInstance().submit(callableUDFMethod);
				} catch (Throwable ex) {
					throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, GRAPHQL_SUBSCRIPTION_CALL_ERROR_ID, "[onFailure]"), ex);
				} finally {
					PMTUtilsForGraphQlClient.subscriptionCallbacksMonitoring(args, rmd, threadStartTime, PMTGraphQlApis.GraphQL_Subscription_onFailure);
				}
			}

			@Override
			public void onCompleted() {
				long threadStartTime = DateUtils.getDefaultCalendar().getTimeInMillis();
				Object[] args = new Object[2];
				try {
					args[0] = graphQLSubscriptionCall;
					CallableUDFMethod callableUDFMethod = new CallableUDFMethod(onCompleted, args, CFGraphQLSubscriptionCallHandler.this.fusionContext, pageContext, rmd);
					Executor.getInstance().submit(callableUDFMethod);
				} catch (Throwable ex) {
					throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, GRAPHQL_SUBSCRIPTION_CALL_ERROR_ID, "[onCompleted]"), ex);
				} finally {
					PMTUtilsForGraphQlClient.subscriptionCallbacksMonitoring(args, rmd, threadStartTime, PMTGraphQlApis.GraphQL_Subscription_onCompleted);
				}
			}

			@Override
			public void onTerminated() {
				long threadStartTime = DateUtils.getDefaultCalendar().getTimeInMillis();
				Object[] args = new Object[2];
				try {
					args[0] = graphQLSubscriptionCall;
					CallableUDFMethod callableUDFMethod = new CallableUDFMethod(onTerminated, args, CFGraphQLSubscriptionCallHandler.this.fusionContext, pageContext, rmd);
					Executor.getInstance().submit(callableUDFMethod);
				} catch (Throwable ex) {
					throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, GRAPHQL_SUBSCRIPTION_CALL_ERROR_ID, "[onTerminated]"), ex);
				} finally {
					PMTUtilsForGraphQlClient.subscriptionCallbacksMonitoring(args, rmd, threadStartTime, PMTGraphQlApis.GraphQL_Subscription_onTerminated);
				}
			}

			@Override
			public void onConnected() {
				long threadStartTime = DateUtils.getDefaultCalendar().getTimeInMillis();
				Object[] args = new Object[2];
				try {
					args[0] = graphQLSubscriptionCall;
					CallableUDFMethod callableUDFMethod = new CallableUDFMethod(onConnected, args, CFGraphQLSubscriptionCallHandler.this.fusionContext, pageContext, rmd);
					Executor.getInstance().submit(callableUDFMethod);
				} catch (Throwable ex) {
					throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, GRAPHQL_SUBSCRIPTION_CALL_ERROR_ID, "[onConnected]"), ex);
				} finally {
					PMTUtilsForGraphQlClient.subscriptionCallbacksMonitoring(args, rmd, threadStartTime, PMTGraphQlApis.GraphQL_Subscription_onConnected);
				}
			}

		};
	}

	/**
	 * Returns the single callback built in the constructor; repeated calls return the same object.
	 */
	public ApolloSubscriptionCall.Callback getCallback() {
		return this.callback;
	}
}
