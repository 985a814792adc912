/*
 * Contract for a cancellable, cloneable GraphQL subscription that reports its events to ColdFusion
 * closures.
 */
package coldfusion.graphql.graphqlClient;

import coldfusion.runtime.Closure;

public interface GraphQLSubscriptionCall<T> {
    void cancel();
    GraphQLSubscriptionCall<T> clone();
    boolean isCanceled();
    void execute(Closure onResponse, Closure onFailure, Closure onCompleted);
    void execute(Closure onConnected, Closure onResponse, Closure onFailure, Closure onCompleted, Closure onTerminated);
}
