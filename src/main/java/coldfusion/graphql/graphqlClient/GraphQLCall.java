/*
 * Declares the wrapper around one Apollo call that ColdFusion code uses: cancel or clone it, run
 * it blocking or with callback closures, read its operation text and name, and get Apollo builders
 * from it.
 */
package coldfusion.graphql.graphqlClient;

import coldfusion.runtime.Closure;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloQueryCall;

import java.util.Map;

public interface GraphQLCall<T> {

    void cancel();
    boolean isCanceled();
    GraphQLCall clone();
    void enqueue(Closure onResponse, Closure onFailure);
    String rawOperation();
    String opName();
    ApolloCall.Builder<T> toBuilder();
    ApolloQueryCall.Builder<T> canBeBatched(boolean toBatch);
    Map execute();

}
