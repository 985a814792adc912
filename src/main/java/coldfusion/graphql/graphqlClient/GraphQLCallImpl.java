/*
 * Wraps one Apollo call together with the client's configuration and scalar adapters so that
 * ColdFusion code can run it. execute runs the call blocking through an RxJava 3 Observable and
 * returns the map from CFGraphQLUtils.populateResponseStruct. enqueue instead hands the closures
 * to a CFGraphQLCallHandler and lets Apollo call back later. Both bracket the work with monitoring
 * start and end calls, and on failure they record the error before rethrowing it as a
 * CFGraphQLClientException. The other methods read the operation, clone the call or return Apollo
 * builders.
 */
package coldfusion.graphql.graphqlClient;

import coldfusion.filter.FusionContext;
import coldfusion.graphql.graphqlClient.config.CFGraphQLConfig;
import coldfusion.graphql.graphqlClient.metadata.CFGraphQLCallHandler;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Closure;
import coldfusion.runtime.Struct;
import coldfusion.util.DateUtils;
import coldfusion.util.RB;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloMutationCall;
import com.apollographql.apollo.ApolloQueryCall;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.rx3.Rx3Apollo;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GraphQLCallImpl<T> implements GraphQLCall<T> {
    private  ApolloCall apolloCall;
    private String callName;
    private CFGraphQLConfig cfGraphQLConfig;
    private ScalarTypeAdapters scalarTypeAdapters;

    public GraphQLCallImpl(ApolloCall apolloCall, CFGraphQLConfig graphQLConfig, ScalarTypeAdapters scalarTypeAdapters) {
        this.apolloCall = apolloCall;
        this.scalarTypeAdapters = scalarTypeAdapters;
        // The operation name is read once here and kept for opName.
        this.callName = apolloCall.operation().name().name();
        this.cfGraphQLConfig = graphQLConfig;

    }

    public void cancel() {
        apolloCall.cancel();
    }

    public boolean isCanceled(){
        return apolloCall.isCanceled();
    }

    public GraphQLCallImpl clone(){
        // Only the Apollo call is cloned; the config and adapters are shared with the original.
        return new GraphQLCallImpl(apolloCall.clone(), cfGraphQLConfig, scalarTypeAdapters);
    }


    public Operation operation() {
        return apolloCall.operation();
    }

    /**
     * The end-of-monitoring call runs when enqueue returns, before Apollo's callback fires, and
     * only if the handler supplied a call object. A failure before that point is recorded by
     * catchErrorMetrics alone.
     */
    public void enqueue( Closure onResponse,  Closure onFailure) {
        GraphQLCallImpl responseObject = null;
        TagAttributeList tempAttributeList=null;
        try {
            tempAttributeList= PMTUtilsForGraphQlClient.startGraphQlMonitoring(PMTGraphQlApis.GraphQL_enqueue, CFGraphQLClient.tagAttributeList, this.cfGraphQLConfig.getServiceName(),
                    this.cfGraphQLConfig.getClientName(), this.cfGraphQLConfig.getGraphQLServiceURL());
            // The current request context, page context and monitor data are captured here on the
            // calling thread and handed to the handler that serves Apollo's callback.
            CFGraphQLCallHandler cfGraphQLQueryCallHandler = new CFGraphQLCallHandler(onResponse, onFailure, FusionContext.getCurrent(), this, FusionContext.getCurrent().pageContext, RequestMonitorData.getCurrent());
            responseObject = (GraphQLCallImpl) cfGraphQLQueryCallHandler.getGraphQLCall();
            apolloCall.enqueue(cfGraphQLQueryCallHandler.getCallback());
        }
        catch(Exception e)
        {
            // The exception is recorded in metrics and rethrown to the caller.
            CFGraphQLClientException exception = new CFGraphQLClientException(e.getClass().getName(), e.getMessage(), e);
            PMTUtilsForGraphQlClient.catchErrorMetrics(exception, tempAttributeList);
            throw exception;
        }
        finally {
            if(responseObject!= null)
            {
                PMTUtilsForGraphQlClient.endGraphQlmonitoring(PMTGraphQlApis.GraphQL_enqueue,tempAttributeList, responseObject.operation().name().name(), responseObject.operation().variables(), responseObject.operation().queryDocument(), responseObject.operation().operationId());
            }
        }
    }

    public Struct variables() {
        // Returns a new Struct holding the operation's variables, so adding or removing keys in it
        // does not change the call.
        Struct variablesMap = new Struct();
        variablesMap.putAll(apolloCall.operation().variables().valueMap());
        return variablesMap;
    }

    public List fields() {
        // Returns only the variable names, as a fixed-size list backed by a new array.
        return Arrays.asList(apolloCall.operation().variables().valueMap().keySet().toArray());
    }
    public String marshalVariablesJson(){
        // An IOException from Apollo's JSON marshalling becomes a client exception that keeps the
        // cause.
        try {
          return apolloCall.operation().variables().marshal();
        }catch (IOException ioException){
            throw new CFGraphQLClientException(RB.getString(GraphQLCallImpl.class, "Exception in Marshalling Variables : "), ioException);
        }
    }
    public String rawOperation(){
        return apolloCall.operation().queryDocument();
    }
    public String opName(){
        return callName;
    }
    public ApolloCall.Builder<T> toBuilder(){
        return apolloCall.toBuilder();
    }
    public ApolloQueryCall.Builder<T> canBeBatched(boolean toBatch){
        // Only query calls can be batched. Mutations and other operation types throw.
        // Apollo's call class is both a query and a mutation call, so the operation tells them apart.
        if(apolloCall.operation() instanceof Query) {
            return ((ApolloQueryCall) apolloCall).toBuilder().canBeBatched(toBatch);
        }
        else if(apolloCall instanceof  ApolloMutationCall){
            throw new CFGraphQLClientException(RB.getString(GraphQLCallImpl.class, "Batching not supported in Mutation Operations"));
        }
        else{
            throw new CFGraphQLClientException(RB.getString(GraphQLCallImpl.class, "Batching not supported for :" + apolloCall.operation()));
        }
    }

    public Map execute(){
        Map customResponse =null;
        TagAttributeList tempAttributeList=null;
        try {
            tempAttributeList=PMTUtilsForGraphQlClient.startGraphQlMonitoring(PMTGraphQlApis.GraphQL_execute, CFGraphQLClient.tagAttributeList, this.cfGraphQLConfig.getServiceName(),
                    this.cfGraphQLConfig.getClientName(), this.cfGraphQLConfig.getGraphQLServiceURL());
            // The sent time comes from the default calendar and the received time from the system
            // clock, both as epoch milliseconds.
            long requestTime = DateUtils.getDefaultCalendar().getTimeInMillis();
            Observable<Response<T>> observable = Rx3Apollo.from(apolloCall);
            // blockingFirst holds this thread until the Observable emits and keeps only the first
            // response; an error emitted instead is thrown here and caught below.
            Response<T> response = observable.blockingFirst();
            long responseTime = System.currentTimeMillis();
            customResponse = CFGraphQLUtils.populateResponseStruct(response,scalarTypeAdapters,requestTime,responseTime);
        }
        catch(Exception e){
            // On any failure, customResponse stays null and the error is recorded, then thrown.
            CFGraphQLClientException exception = new CFGraphQLClientException(e.getClass().getName(), e.getMessage(), e);
            PMTUtilsForGraphQlClient.catchErrorMetrics(exception, tempAttributeList);
            throw exception;
        }
        finally {
           // Monitoring ends only when a result map was built, and the operation name it reports
           // is parsed from the query document in that map.
           if(customResponse != null) {
               String opName=PMTUtilsForGraphQlClient.extractOperationNameAndType((String)customResponse.get(CFGraphQLConstants.QUERY_DOCUMENT),tempAttributeList);
               PMTUtilsForGraphQlClient.endGraphQlmonitoring(PMTGraphQlApis.GraphQL_execute,tempAttributeList, opName, null, customResponse);
           }
        }
        return customResponse;
    }

    public CFGraphQLConfig getCfGraphQLConfig() {
        return cfGraphQLConfig;
    }

    /**
     * The client's adapters, which the result's Data is written with.
     */
    public ScalarTypeAdapters getScalarTypeAdapters() {
        return scalarTypeAdapters;
    }
}
