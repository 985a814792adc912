/*
 * Records performance-monitoring data for GraphQL client calls. startGraphQlMonitoring opens a
 * function event and returns an attribute list stamped with start time, service name, client alias
 * and URL. It returns null when the current request is not monitored. The endGraphQlmonitoring
 * overloads take that list, add operation details, response metrics and end time, then close the
 * event. Because a null list makes both end calls and catchErrorMetrics do nothing, callers must
 * pass the start result through unchanged. Other methods index client, service and
 * subscription-callback documents into the monitoring store through Client.get().
 */
package coldfusion.graphql.graphqlClient;

import coldfusion.log.CFLogs;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.datastore.Client;
import coldfusion.monitor.datastore.JSONConverter;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Struct;
import coldfusion.util.DateUtils;
import coldfusion.util.RB;

import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;

import java.util.Map;
import java.util.Objects;

public class PMTUtilsForGraphQlClient {

    /*
     * method to start the graphql monitoring
     */
    public static TagAttributeList startGraphQlMonitoring(PMTGraphQlApis name, TagAttributeList tagAttributeList,
            String serviceName, String clientAlias, String serviceUrl) {

        // Monitoring is per request: with no current monitor data, or monitoring off for it, no
        // event is opened and null is returned.
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd != null && rmd.doMonitor()) {
            long requestStartTime = DateUtils.getDefaultCalendar().getTimeInMillis();
            RequestMonitorEventProcessor.onFunctionStart(name.name(), null, true);
            // The attributes go onto the list that getInstance returns, and that returned list,
            // not the argument, is what the end call must receive.
            TagAttributeList tempAttributeList = TagAttributeList.getInstance(tagAttributeList);
            tempAttributeList.addTagAttribute("start_time", requestStartTime);
            tempAttributeList.addTagAttribute("service_name", serviceName);
            tempAttributeList.addTagAttribute("client", clientAlias);
            tempAttributeList.addTagAttribute("service_url", serviceUrl);
            return tempAttributeList;
        }
        return null;
    }

    /*
     * method to end the graphql monitoring
     */
    public static void endGraphQlmonitoring(PMTGraphQlApis api, TagAttributeList tempAttributeList,
            String opName, Object param, Map response) {
        // A null list means the start call saw no monitoring, so no end event is raised either.
        if (tempAttributeList == null) return;
        updateTagAttributeList(tempAttributeList, opName, response);
        long requestEndTime = DateUtils.getDefaultCalendar().getTimeInMillis();
        tempAttributeList.addTagAttribute("end_time", requestEndTime);
        RequestMonitorEventProcessor.onFunctionEnd(api.name(), null,
                TagAttributeList.getInstance(tempAttributeList).getTagAttributes(), true);
    }

    /**
     * Used by calls that have a query text and operation id but no response map. It records both
     * values, then delegates with a null response, so updateTagAttributeList adds only the
     * operation name.
     */
    public static void endGraphQlmonitoring(PMTGraphQlApis api, TagAttributeList tempAttributeList,
            String opName, Object param, String queryDoc, String operationId) {
        if (tempAttributeList == null) return;
        if (!CFGraphQLUtils.isNullOrEmpty(queryDoc)) {
            // adding the query document
            tempAttributeList.addTagAttribute("query_document", queryDoc);
            // Only the operation_type attribute is kept from this call; the returned operation
            // name is discarded here.
            extractOperationNameAndType(queryDoc, tempAttributeList);
        }
        if (!CFGraphQLUtils.isNullOrEmpty(operationId)) {
            tempAttributeList.addTagAttribute("operation_id", operationId);
        }
        endGraphQlmonitoring(api, tempAttributeList, opName, param, null);
    }

    /*
     * update the tag attribute list with labels
     *
     */
    private static void updateTagAttributeList(TagAttributeList tempAttributeList,
            String opName, Map response) {
        if (opName != null) {
            tempAttributeList.addTagAttribute("operation_name", opName);
        }
        // Without a response map only the operation name is recorded.
        if (response == null) return;

        // adding the request size
        int requestSize = (int) ((response.get("RequestSize (Bytes)") != null) ? response.get("RequestSize (Bytes)") : 0);
        tempAttributeList.addTagAttribute("request_size", Integer.toString(requestSize));

        // adding the response size
        int responseSize = (int) ((response.get("ResponseSize (Bytes)") != null) ? response.get("ResponseSize (Bytes)") : 0);
        tempAttributeList.addTagAttribute("response_size", Integer.toString(responseSize));

        // setting the errors
        tempAttributeList.addTagAttribute("is_error", response.get("hasErrors"));

        // setting the operation Id
        tempAttributeList.addTagAttribute("operation_id", response.get("OperationId"));

        // setting the exception if any
        tempAttributeList.addTagAttribute("exception", response.get("Error"));

        // setting the query doc
        tempAttributeList.addTagAttribute("query_document", response.get("QueryDocument"));

        // setting the status code
        String statusCode = Integer.toString((response.get("Response_code") == null) ? -1 : (int) response.get("Response_code"));
        tempAttributeList.addTagAttribute("status_code", statusCode);

        // The response must carry a "variables" entry, because toString is called on it with no
        // null check.
        tempAttributeList.addTagAttribute("variables", response.get("variables").toString());
    }

    /*
     * records the error metrics of a graphql client exception
     */
    public static <T extends CFGraphQLClientException> TagAttributeList catchErrorMetrics(T e,
            TagAttributeList tagAttributeList) {

        // A null list returns null before anything is logged.
        if (tagAttributeList == null) return null;
        // The message is logged for every non-null list, whether or not GraphQL metrics are
        // enabled.
        CFLogs.MONITOR_LOG.error("Error in graphql " + e.getMessage());
        // The error attributes are added only when GraphQL metrics are enabled in the advanced
        // monitoring settings.
        if (e != null && tagAttributeList != null && Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isGraphqlMetricsEnabled()) {
            // Splitting the fully qualified class name on dots and taking the last part gives the
            // simple name, e.g. "a.b.CFGraphQLClientException" gives "CFGraphQLClientException".
            String[] errorType = e.getClass().getName().split("\\.");
            tagAttributeList.addTagAttribute("is_error", true);

            // addTagAttribute returns the list, so these calls chain. On this path status_code
            // holds the text "Failure" instead of a number.
            return tagAttributeList.addTagAttribute("statustext", e.getMessage())
                    .addTagAttribute("ERRORTYPE", errorType[errorType.length - 1])
                    .addTagAttribute("status_code", "Failure");
        }
        return tagAttributeList;
    }

    /*
     * method to persist the client configuration
     */
    public static void persistClientMonitoringMetrics(Map<String, Object> inputConfig, String graphQLClientId) {
        Configuration configuration = Configuration.INSTANCE;

        // The caller's map is modified in place before it is converted to JSON.
        inputConfig.put("instance_id", configuration.getInstanceId());
        inputConfig.put("group_id", configuration.getGroupId());
        inputConfig.put("cluster_id", configuration.getClusterId());
        // The document is keyed by the given client id in the "graphql_clients" index.
        Client.get().indexDocument(JSONConverter.toJson(inputConfig), "graphql_clients", graphQLClientId);
    }

    /*
     * method to persist the graphql service data
     */

    public static void persistServerMonitoringMetrics(Struct inputConfig) {
        Configuration configuration = Configuration.INSTANCE;
        Struct server = new Struct();
        server.put("name", inputConfig.get("service_name"));
        server.put("service_url", inputConfig.get("service_url"));
        server.put("instance_id", configuration.getInstanceId());
        server.put("group_id", configuration.getGroupId());
        server.put("cluster_id", configuration.getClusterId());
        
        // The document id is the decimal text of a hash over the struct built above, so it is
        // derived from the service name, URL and instance, group and cluster ids.
        String docId = Integer.toString(Objects.hash(server));
        Client.get().indexDocument(JSONConverter.toJson(server), "graphql_service", docId);
    }

    /*
     * extracting the operation name to differentiate
     */
    public static String extractOperationNameAndType(String gqlQuery, TagAttributeList tagAttributeList) {
        // With a null list nothing is parsed and "" is returned; gqlQuery itself must be non-null.
        if (tagAttributeList == null) return "";
        // The keyword is matched case-insensitively on the trimmed text. Each later check runs on
        // the text left after an earlier keyword has been stripped.
        String lowerCaseQuery = gqlQuery.trim().toLowerCase();
        String operationType = null;
        if (lowerCaseQuery.startsWith("query")) {
            operationType = String.valueOf(PMTGraphQlApis.GraphQL_query);
            lowerCaseQuery = lowerCaseQuery.replaceFirst("query", "");
        }
        if (lowerCaseQuery.startsWith("mutation")) {
            operationType = String.valueOf(PMTGraphQlApis.GraphQL_mutation);
            lowerCaseQuery = lowerCaseQuery.replaceFirst("mutation", "");
        }
        if (lowerCaseQuery.startsWith("subscription")) {
            operationType = String.valueOf(PMTGraphQlApis.GraphQL_subscription);
            lowerCaseQuery = lowerCaseQuery.replaceFirst("subscription", "");
        }
        // operation_type is set even when it is null, which is the case for shorthand queries.
        tagAttributeList.addTagAttribute("operation_type", operationType);
        // shorthand queries have no operation keyword
        if (operationType == null) return "";
        // The declaration ends at whichever of the first '(' and the first '{' comes first; with
        // neither it is empty.
        int paren = gqlQuery.indexOf('('), brace = gqlQuery.indexOf('{');
        // Example: "query GetUser($id: ID) { user }" has '(' at 13 and '{' at 23, so index is 13
        // and the declaration is "query GetUser".
        int index = paren != -1 && (brace == -1 || paren < brace) ? paren : (brace != -1 ? brace : 0);
        String declaration = gqlQuery.substring(0, index).trim();
        // If the type text is "GraphQL_query", nameStart is 13 - 7 = 6. That is the keyword's
        // length plus one, skipping "query " to leave "GetUser".
        int nameStart = operationType.length() - "GraphQL".length();
        // For "query { user }" the declaration is "query" (5 characters), which is shorter than 6,
        // so the name is "".
        return nameStart <= declaration.length() ? declaration.substring(nameStart) : "";
    }

    /*
     * adding the monitoring to the subscription callbacks
     */

    public static void subscriptionCallbacksMonitoring(Object[] args, RequestMonitorData rmd, long startTime, PMTGraphQlApis name) {
        try {
            // Nothing is recorded unless request monitoring is on and GraphQL metrics are enabled
            // in the advanced settings.
            if (rmd != null && rmd.doMonitor() && Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isGraphqlMetricsEnabled()) {
                // onResponse and onFailure hand the call in the second slot, the other events in
                // the first.
                GraphQLSubscriptionCallImpl graphQLSubscriptionCall = (GraphQLSubscriptionCallImpl) (args[0] instanceof GraphQLSubscriptionCallImpl ? args[0] : args[1]);
                Struct data = new Struct();
                data.put("request_id", rmd.getRequestId());
                data.put("template_path", rmd.getTemplatePath());
                // The call's config must have a subscription config set, since getWebsocketUrl is
                // called on it without a check.
                data.put("service_url", graphQLSubscriptionCall.getCfGraphQLConfig().getGraphQLServiceURL());
                data.put("config_alias",graphQLSubscriptionCall.getCfGraphQLConfig().getClientName());
                data.put("service", graphQLSubscriptionCall.getCfGraphQLConfig().getServiceName());
                data.put("websocket_url", graphQLSubscriptionCall.getCfGraphQLConfig().getCfGraphQLSubscriptionConfig().getWebsocketUrl());
                data.put("operation_name", graphQLSubscriptionCall.getOperationName());

                // based on the name adding the data
                switch (name) {
                    case GraphQL_Subscription_onResponse:
                        // For onResponse, args[0] holds the Apollo Response and args[1] holds the
                        // call.
                        Response response = (Response) args[0];
                        data.put("operation_id", response.getOperation().operationId());
                        data.put("is_error", response.hasErrors());
                        // Byte count of the data's string form in the platform default charset, 0
                        // for a response that carries errors and no data.
                        data.put("response_size", response.getData() == null ? 0 : response.getData().toString().getBytes().length);
                        data.put("query_document", response.getOperation().queryDocument());
                        // start_time is recorded only for responses; failures carry the error
                        // fields instead.
                        data.put("start_time", startTime);
                        break;
                    case GraphQL_Subscription_onFailure:
                        ApolloException apolloException = (ApolloException) args[0];
                        data.put("is_error", true);
                        data.put("error_message", apolloException.getMessage());
                        data.put("error_name", apolloException.getClass().getName());
                        break;
                    // Every other callback event indexes only the common fields gathered above.
                    default:
                }

                // All subscription documents are sent with the same id argument, 1.
                Client.get().indexDocument(JSONConverter.toJson(data), "graphql_subscriptions", 1);
            }
        } catch (Exception ex) {
            CFLogs.MONITOR_LOG.error(RB.getString(GraphQLClientProducer.class,"MONITORING_DATA_PERSISTENCE_ERROR_SUBSCRIPTION"), ex);
        }

    }
}
