/*
 * Holds the string keys and labels the GraphQL client shares: keys read from a client's
 * configuration struct (service URLs, headers, interceptor, batching, cache and subscription
 * settings), the names of the three operation kinds, two separators, and the keys of the result
 * map built from a response. Configuration keys are lower-case with underscores, while result keys
 * such as Data, Error and hasErrors are the labels a caller reads from a returned map. Code stores
 * and looks up values by these exact strings, so changing one changes what a caller's config or
 * result lookup must use.
 */
package coldfusion.graphql.graphqlClient;

public class CFGraphQLConstants {

    public static final String NAME = "GRAPHQLCLIENT";
    public static final String TYPE = "type";
    public static final String CLIENT_NAME = "client_name";
    public static final String SERVICE_NAME = "service_name";
    public static final String SERVICE_URL = "service_url";
    public static final String HTTP_URL = "http_url";
    public static final String SCHEMA_PATH = "schema_path";
    public static final String WEBSOCKET_URL = "websocket_url";
    public static final String HEADERS = "headers";
    public static final String AUTHORIZATION = "authorization";
    public static final String HEADER_KEY = "header_key";
    public static final String HEADER_VALUE = "header_value";
    public static final String INTERCEPTOR = "interceptor";
    public static final String SUBSCRIPTION_CONFIGURATION = "subscription_configuration";
    public static final String BATCHING_CONFIGURATION = "batching_configuration";
    /**
     * The batching flag key is plain "enabled", without a prefix; the batch config reader checks
     * this key, the interval key and the size key together.
     */
    public static final String BATCHING_ENABLED = "enabled";
    public static final String BATCH_INTERVAL_MS = "batch_interval_ms";
    public static final String MAX_BATCH_SIZE = "max_batch_size";
    public static final String CACHE_CONFIGURATION = "cache_configuration";
    public static final String CACHE_HEADERS = "cache_headers";
    public static final String CACHE_POLICY = "cache_policy";
    public static final String RESPONSE_FETCHER = "response_fetcher";
    public static final String HTTP_CACHE = "http_cache";
    public static final String NORMALIZED_CACHE = "normalized_cache";
    public static final String CUSTOM_TYPES = "custom_types";
    public static final String SUBSCRIPTION_CONNECTION_PARAMS = "subscription_connection_params";
    public static final String SUBSCRIPTION_CONNECTION_TIMEOUT = "subscription_connection_timeout";
    public static final String SUBSCRIPTION_HEARTBEAT_TIMEOUT = "subscription_heartbeat_timeout";
    /**
     * Values stored under this key are unit words such as "milli" or "seconds", which the utility
     * class maps to a TimeUnit.
     */
    public static final String SUBSCRIPTION_HEARTBEAT_TIMEUNIT = "subscription_heartbeat_timeunit";
    public static final String CLASS_PATH= "classpath";
    public static final String QUERY_OP = "Query";
    public static final String MUTATION_OP = "Mutation";
    public static final String SUBSCRIPTION_OP = "Subscription";
    public static final String DOT_SEP = ".";
    public static final String COLON_SEP = ":";
    public static final String AUTH_HEADER_TOKEN = "a2FsbHVAZ21haWwuY29t";
	public static final String TYPENAME = "__typename";
	public static final String HASMORE = "hasMore";
	public static final String CURSOR = "cursor";
	
	//CFGraphQLResponse
	public final static String DATA = "Data";
	public final static String HAS_ERRORS = "hasErrors";
	public final static String Error = "Error";
	public final static String IS_CACHEDRESPONSE = "isCachedResponse";
	public final static String VARIABLES = "variables";
	public final static String QUERY_DOCUMENT = "QueryDocument";
	public final static String OPERATION = "Operation";
	public final static String OPERATIONID = "OperationId";
	public final static String ROOT_PACKAGE_NAME = "root_package_name";
	public final static String RAW_HTTP_CLIENT = "raw_http_client";
	public static final String MESSAGE = "Message";
    public static final String RESPONSE_CODE = "Response_code";
    public static final String SENT_REQUEST_TIME = "SentRequestAtMillis";
    public static final String RECEIVED_RESPONSE_TIME = "ReceivedResponseAtMillis";
	/**
	 * Both size labels contain a space and a unit in parentheses, so a result map must be read
	 * with the whole string exactly as written here.
	 */
	public static final String REQUEST_SIZE = "RequestSize (Bytes)";
	public static final String RESPONSE_SIZE = "ResponseSize (Bytes)";
	public static final String EXCEPTION_STACK_TRACE = "StackTrace";
}
