/*
 * String keys and values for GraphQL monitoring records: index names for clients, services and
 * subscriptions; instance, group and cluster ids; and field names for URLs, errors and status.
 * Since it implements MonitorConstants, those inherited constants are reachable through this class
 * as well.
 */
package coldfusion.graphql.graphqlClient;

import coldfusion.monitor.util.MonitorConstants;

public class PMTGraphQlMonitoringConstants implements MonitorConstants {

    public static final String STATUSTEXT = "statustext";
    public static final String ERRORTYPE = "ERRORTYPE";
    public static final String STATUSCODE = "status_code";
    public static final String FAILURE = "Failure";
    public static final String CLIENT_INDEX = "graphql_clients";
    public static final String GRAPHQL_SERVICE_INDEX = "graphql_service";
    public static final String INSTANCE = "instance_id";
    public static final String GROUP = "group_id";
    public static final String CLUSTER = "cluster_id";
    /**
     * The server and client alias keys are the same string, "name", so either constant names the
     * same field.
     */
    public static final String SERVER_ALIAS_KEY = "name";
    public static final String CLIENT_ALIAS_KEY = "name";
    public static final String CLIENT_Id = "id";
    public static final String SERVER = "server";
    public static final String CLIENT = "client";
    public static final String REQUESTID = "request_id";
    public static final String GRAPHQL_SUBSCRIPTION_INDEX = "graphql_subscriptions";
    public static final String GRAPHQL_TEMPLATE_PATH = "template_path";
    public static final String GARPHQL_SERVICE_URL = "service_url";
    public static final String GARPHQL_CONFIG_ALIAS = "config_alias";
    public static final String GRAPHQL_SERVICE_NAME = "service";
    public static final String GRAPHQL_WEBSOCKET_URL = "websocket_url";
    public static final String GRAPHQL_ERROR_MESSAGE = "error_message";
    public static final String GRAPHQL_ERROR_NAME = "error_name";
    /**
     * "GraphQL" is also the prefix of every PMTGraphQlApis constant name.
     */
    public static final String GRAPHQL_PREFIX = "GraphQL";

}
