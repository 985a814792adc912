/*
 * Wraps an Apollo GraphQL client that is configured from a CFML struct or map. The constructor
 * builds the Apollo client once by walking the configuration keys, then turns the same
 * configuration into a CFGraphQLConfig that supplies the monitoring names, the service URL and the
 * headers for downloadSchema. Query, mutation and subscribe look up a generated operation class by
 * name under ROOT and build it with the caller's parameters. They hand the resulting Apollo call
 * to a wrapper, starting monitoring first and ending it in a finally block. Custom scalar adapters
 * call back into CFML UDFs by swapping the thread's FusionContext around each call, and most
 * remaining methods delegate directly to apolloClient.
 */
package coldfusion.graphql.graphqlClient;

import coldfusion.filter.FusionContext;
import coldfusion.graphql.client.CustomScalar;
import coldfusion.graphql.graphqlClient.config.CFGraphQLConfig;
import coldfusion.graphql.graphqlClient.custom.CFGraphQLCustomScalar;
import coldfusion.graphql.graphqlClient.custom.CFGraphQLCustomTypeAdapter;
import coldfusion.log.CFLogs;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.IdleResourceCallback;
import com.apollographql.apollo.api.CustomTypeAdapter;
import com.apollographql.apollo.api.CustomTypeValue;
import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.ScalarType;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.Subscription;
import com.apollographql.apollo.api.cache.http.HttpCache;
import com.apollographql.apollo.api.cache.http.HttpCachePolicy;
import com.apollographql.apollo.cache.CacheHeaders;
import com.apollographql.apollo.cache.normalized.ApolloStoreOperation;
import com.apollographql.apollo.cache.normalized.NormalizedCacheFactory;
import com.apollographql.apollo.fetcher.ResponseFetcher;
import com.apollographql.apollo.interceptor.ApolloInterceptor;
import com.apollographql.apollo.interceptor.ApolloInterceptorFactory;
import com.apollographql.apollo.internal.subscription.SubscriptionManager;
import com.apollographql.apollo.subscription.OnSubscriptionManagerStateChangeListener;
import com.apollographql.apollo.subscription.SubscriptionConnectionParams;
import com.apollographql.apollo.subscription.SubscriptionManagerState;
import com.apollographql.apollo.subscription.WebSocketSubscriptionTransport;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Implementation of CFGraphQLClient. This class has the APIs to interact with external GraphQL Servers
 */
public class CFGraphQLClientImpl implements CFGraphQLClient {

    /**
     * Name returned by getName.
     */
    public static final String CFGRAPHQLCLIENT = "graphqlclient";
    /**
     * Package prefix for the generated operation and type classes, with a trailing dot. It stays
     * null until root_package_name or custom_types is read, and class lookups then start with
     * "null".
     */
    private String ROOT = null;
    /**
     * Set once by getCFGraphQLClient, replaced by setApolloClient and cleared by shutDown; the
     * delegating methods below dereference it directly, so they assume construction succeeded and
     * shutDown has not run.
     */
    private ApolloClient apolloClient;
    /**
     * One builder shared by every configuration key and by addCustomTypeAdapters; all adapters and
     * settings must be added before build() is called at the end of
     * initializeGraphQLClientFromServerConfig.
     */
    private ApolloClient.Builder apolloClientBuilder = ApolloClient.builder();

    /**
     * Filled only after the Apollo client is built, so a configuration rejected by the key loop
     * leaves no CFGraphQLConfig.
     */
    private CFGraphQLConfig cfGraphQLConfig;

    /**
     * @param clientConfig Configuration needed to initialize the client
     */
    public CFGraphQLClientImpl(Object clientConfig) {
        // instanceof is false for null, so a null configuration falls to the else branch along
        // with any non-map value.
        if (clientConfig instanceof Struct || clientConfig instanceof Map) {
            // The Apollo client is built before the configuration transform, so an unknown or
            // invalid key throws here first; the returned client is ignored because it is already
            // stored in the field.
            getCFGraphQLClient((Map) clientConfig);
            // Copies the entries into a fresh Struct so that a plain Map input reaches
            // transformToGraphQLConfig in Struct form.
            Struct config = new Struct();
            config.putAll((Map) clientConfig);
            cfGraphQLConfig = (CFGraphQLConfig) ServiceFactory.getGraphQLConfigService().transformToGraphQLConfig(config);
        } else {
            throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, "INVALID_CLIENT_CONFIG_EXCEPTION"));
        }
    }

    /**
     * Lazily initializes the underlying Apollo client from the given configuration
     *
     * @param serverConfiguration client configuration
     * @return the initialized Apollo client
     */
    private ApolloClient getCFGraphQLClient(Map<String, Object> serverConfiguration) {
        // Double-checked initialisation: the field is read once into a local, the lock is taken
        // only when it is null, and it is rechecked under the lock so only one thread builds the
        // client.
        ApolloClient localRef = apolloClient;
        if (localRef == null) {
            synchronized (this) {
                localRef = apolloClient;
                if (localRef == null) {
                    localRef = initializeGraphQLClientFromServerConfig(serverConfiguration);
                    apolloClient = localRef;
                }
            }
        }
        return localRef;
    }

    /**
     * Keys match case-insensitively, and any unrecognised key aborts the whole build. The loop
     * follows the map's iteration order; custom_types reads root_package_name itself, so its
     * classes resolve under ROOT whichever key comes first.
     */
    private ApolloClient initializeGraphQLClientFromServerConfig(Map<String, Object> serverConfiguration) {

        Map headers = null;
        // Each key applies one setting to the shared builder; settings that write the same builder
        // property, such as service_url and http_url, or websocket_url and
        // subscription_configuration, are overwritten by whichever key the map yields last.
        for (String key : serverConfiguration.keySet()) {
            switch (key.toLowerCase()) {
                case "root_package_name":
                    // For example "app.gql" becomes "app.gql.", so generated classes resolve as
                    // "app.gql.GetUserQuery" or "app.gql.type.CustomType".
                    ROOT = serverConfiguration.get(key) + ".";
                    break;
                case "service_url":
                    // The value is cast to String before the check, so a non-string value raises
                    // ClassCastException rather than the config exception.
                    if (CFGraphQLUtils.isNullOrEmpty((String) serverConfiguration.get(key))) {
                        throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, "INVALID_CONFIG_PARAM_EXCEPTION", key));
                    }
                    apolloClientBuilder.serverUrl((String) serverConfiguration.get(key));
                    break;
                case "http_url":
                    // Unlike service_url, this key expects an okhttp HttpUrl object and is not
                    // checked for null.
                    apolloClientBuilder.serverUrl((HttpUrl) serverConfiguration.get(key));
                    break;
                case "headers":
                    // Turns a ClassCastException from a non-map headers value into a
                    // CFGraphQLClientException carrying the same message.
                    try {
                        headers = (Map) serverConfiguration.get(key);
                    } catch (Exception exception) {
                        throw new CFGraphQLClientException(exception.getMessage(), exception);
                    }
                    if (headers != null) {
                        // When headers are present, Apollo gets its own OkHttp client with an
                        // AuthorizationInterceptor built from them; a null headers value leaves
                        // the builder's HTTP client untouched.
                        apolloClientBuilder.okHttpClient(new OkHttpClient.Builder().addInterceptor(new AuthorizationInterceptor(headers)).build());
                    }
                    break;
                case "websocket_url":
                    try {
                        // Reads the top-level "headers" entry directly rather than relying on the
                        // local variable, so the websocket gets the headers whatever the key
                        // order; null headers are still passed to the interceptor.
                        headers = (Map) serverConfiguration.get("headers");
                    } catch (Exception exception) {
                        throw new CFGraphQLClientException(exception.getMessage(), exception);
                    }
                    // A separate OkHttp client is built for the websocket transport and is not
                    // shared with the HTTP client set under "headers".
                    OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(new AuthorizationInterceptor(headers)).build();
                    apolloClientBuilder.subscriptionTransportFactory(
                            new WebSocketSubscriptionTransport.Factory((String) serverConfiguration.get(key), okHttpClient));
                    break;
                case "interceptor":
                    // The value must already be a Java ApolloInterceptor object; CFML data here
                    // fails the cast.
                    apolloClientBuilder.addApplicationInterceptor((ApolloInterceptor) serverConfiguration.get(key));
                    break;
                case "batching_configuration":
                    Struct batchingConfig = (Struct) serverConfiguration.get(key);
                    // Batching is applied only when "enabled" is present and casts to true; a
                    // missing or false flag leaves batching unset, and the value must be a Struct,
                    // not a plain Map.
                    if (batchingConfig.containsKey("enabled") && Cast._boolean(batchingConfig.get("enabled"))) {
                        apolloClientBuilder.batchingConfiguration(CFGraphQLUtils.prepareBatchConfigFromClientConfig(batchingConfig));
                    }
                    break;

                case "cache_headers":
                    // This and the next four keys take ready-made Apollo library objects and cast
                    // them without conversion.
                    apolloClientBuilder.defaultCacheHeaders((CacheHeaders) serverConfiguration.get(key));
                    break;

                case "cache_policy":
                    apolloClientBuilder.defaultHttpCachePolicy((HttpCachePolicy.Policy) serverConfiguration.get(key));
                    break;

                case "response_fetcher":
                    apolloClientBuilder.defaultResponseFetcher((ResponseFetcher) serverConfiguration.get(key));
                    break;

                case "http_cache":
                    apolloClientBuilder.httpCache((HttpCache) serverConfiguration.get(key));
                    break;

                case "normalized_cache":
                    apolloClientBuilder.normalizedCache((NormalizedCacheFactory) serverConfiguration.get(key));
                    break;

                case "custom_types":
                    try {
                        // Recomputes ROOT from root_package_name before loading adapters, so the
                        // custom types resolve under the right package even if that key has not
                        // been iterated yet.
                        ROOT = serverConfiguration.get("root_package_name") + ".";
                        // A null custom_types value is accepted and adds no adapters.
                        addCustomTypeAdapters((Map) serverConfiguration.get(key));
                    } catch (ClassNotFoundException classNotFoundException) {
                        throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, "TYPE_NOT_FOUND_EXCEPTION", key), classNotFoundException);
                    }
                    break;

                case "subscription_connection_params":
                    // The map is handed to Apollo as the payload for the websocket connection.
                    apolloClientBuilder.subscriptionConnectionParams(
                            new SubscriptionConnectionParams((Map) serverConfiguration.get(key))
                    );
                    break;

                // Expects a nested map holding a numeric "subscription_heartbeat_timeout" and a unit
                // string "subscription_heartbeat_timeunit".
                case "subscription_connection_timeout": // corresponds to heartbeat timeout
                    // The timeout value goes through Cast._long, and the unit string is turned
                    // into a time unit by CFGraphQLUtils.getSubscriptionHeartBeatTimeUnit.
                    apolloClientBuilder.subscriptionHeartbeatTimeout(
                            Cast._long(((Map) serverConfiguration.get(key)).get("subscription_heartbeat_timeout"), false),
                            CFGraphQLUtils.getSubscriptionHeartBeatTimeUnit((String) ((Map) serverConfiguration.get(key)).get("subscription_heartbeat_timeunit")));
                    break;

                case "subscription_configuration":
                    try {
                        // Like websocket_url, this reads the top-level "headers" entry so the key
                        // order does not matter.
                        headers = (Map) serverConfiguration.get("headers");
                    } catch (Exception exception) {
                        throw new CFGraphQLClientException(exception.getMessage(), exception);
                    }
                    // Without a websocket_url in the nested map, the whole entry is ignored,
                    // including its heartbeat settings.
                    Map subscriptionParams = (Map) serverConfiguration.get("subscription_configuration");
                    if (subscriptionParams.get("websocket_url") != null) {
                        okHttpClient = new OkHttpClient.Builder().addInterceptor(new AuthorizationInterceptor(headers)).build();
                        apolloClientBuilder.subscriptionTransportFactory(
                                new WebSocketSubscriptionTransport.Factory((String) subscriptionParams.get("websocket_url"), okHttpClient)
                        );
                        // When websocket_url is given, the nested map must also supply both
                        // heartbeat entries, because they are read unconditionally here.
                        apolloClientBuilder.subscriptionHeartbeatTimeout(
                                Cast._long(subscriptionParams.get("subscription_heartbeat_timeout"), false),
                                CFGraphQLUtils.getSubscriptionHeartBeatTimeUnit((String) subscriptionParams.get("subscription_heartbeat_timeunit")));
                    }
                    break;

                case "client_name": // monitoring purpose
                // These keys are accepted without touching the builder, so they do not reach the
                // default case that rejects unknown keys.
                case "service_name":
                case "raw_http_client":
                    break;

                default:
                    // Any other key, including a misspelt one, aborts client construction.
                    throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, "INVALID_CONFIG_PARAM_EXCEPTION", key));
            }
        }
        return apolloClientBuilder.build();
    }

    /**
     * Initilaizes the customtype, which needs to be done in the client and available as a time of request
     * construction
     *
     * @param type The name of the custom type constant to be created
     * @param value what is value of the custom type
     * @return The custom type scalar
     */
    @Override
    public CustomScalar createCustomScalar(String type, Object value) {
        try {
            // Upper-cases the name to find the enum constant, so "date" selects DATE in ROOT +
            // "type.CustomType"; an unknown constant raises IllegalArgumentException from
            // Enum.valueOf, which this catch does not handle.
            ScalarType customTypeEnum = (ScalarType) Enum.valueOf((Class) Class.forName(ROOT + "type.CustomType"), type.toUpperCase());
            return new CFGraphQLCustomScalar(customTypeEnum, value);
        } catch (ClassNotFoundException e) {
            throw logException(type, e, "TYPE_NOT_FOUND_EXCEPTION");
        }
    }

    /**
     * Each entry maps a custom type name to a map holding "encode" and "decode" UDFs, and
     * registers one adapter per entry on the shared builder; a missing generated class propagates
     * ClassNotFoundException to the caller.
     */
    private void addCustomTypeAdapters(Map map) throws ClassNotFoundException {
        if (map != null) {
            Iterator iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Map> entry = (Map.Entry) iterator.next();
                String key = entry.getKey();
                Map typeMethods = entry.getValue();
                ScalarType customTypeEnum = (ScalarType) Enum.valueOf((Class) Class.forName(ROOT + "type.CustomType"), key.toUpperCase());
                UDFMethod decode = (UDFMethod) typeMethods.get("decode");
                // A missing "encode" or "decode" entry yields null here, and nothing is checked
                // until the adapter is used.
                UDFMethod encode = (UDFMethod) typeMethods.get("encode");

                // Captures the FusionContext and page context current when the client is built, so
                // the UDFs later run against the page that created the client, even when the
                // conversion runs on another thread.
                CustomTypeAdapter<CustomScalar> adapter = new CFGraphQLCustomTypeAdapter(encode, decode, FusionContext.getCurrent(), FusionContext.getCurrent().pageContext, customTypeEnum) {

                    @Override
                    public CustomTypeValue<?> encode(CustomScalar object) {
                        try {
                            // invokeUDF wraps the UDF's return value in a new
                            // CFGraphQLCustomScalar, so getValue yields that return value, which
                            // is then converted with fromRawValue.
                            CFGraphQLCustomScalar scalarObject = (CFGraphQLCustomScalar) invokeUDF(getEncode(), object);
                            return CustomTypeValue.fromRawValue(scalarObject.getValue());
                        } catch (Throwable e) {
                            // Encode failures are only logged and yield null, while decode
                            // failures below are logged and rethrown.
                            CFLogs.APPLICATION_LOG.error(RB.getString(CFGraphQLClientImpl.class, "ENCODE_EXCEPTION"), e);
                            return null;
                        }
                    }

                    @Override
                    public CustomScalar decode(CustomTypeValue<?> object) {
                        try {
                            // The UDF receives the raw wire value rather than the CustomTypeValue
                            // wrapper.
                            return invokeUDF(getDecode(), object.value);
                        } catch (Throwable e) {
                            CFLogs.APPLICATION_LOG.error(RB.getString(CFGraphQLClientImpl.class, "DECODE_EXCEPTION"), e);
                            throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, "DECODE_EXCEPTION"), e);
                        }
                    }

                    private CustomScalar invokeUDF(UDFMethod method, Object param) throws CloneNotSupportedException, Throwable {
                        // Saves the thread's own context so the finally block can restore it.
                        FusionContext previous = FusionContext.getCurrent();
                        FusionContext context = getFusionContext();
                        NeoPageContext pageCtxt = getPageContext();

                        try {
                            FusionContext.setCurrent(context);
                            // Rebinds the captured context and page context to each other and
                            // makes them current before the UDF runs.
                            context.pageContext = pageCtxt;
                            pageCtxt.setFusionContext(context);
                            // Works on a clone of the captured page, bound to the captured page
                            // context, so the invocation runs on its own page instance.
                            CFPage page = (CFPage) ((CFPage) context.pageContext.getPage())._clone();
                            page.pageContext = pageCtxt;
                            pageCtxt.setPage(page);
                            // Initialises the page context with the cloned page and its existing
                            // variable scope.
                            pageCtxt.initializeWith(page, pageCtxt, pageCtxt.getVariableScope());

                            // The UDF is invoked with a null first argument, its own name, the
                            // cloned page and the converted value as its single argument.
                            Object result = method.invoke(null, method.getName(), page, new Object[]{param});
                            // Null the objects.
                            pageCtxt = null;
                            context = null;
                            // Tags the UDF result with the same enum constant the adapter was
                            // registered for.
                            return new CFGraphQLCustomScalar(customTypeEnum, result);
                        } finally {
                            // Puts back the thread's own current context, whether the UDF returns
                            // or throws (Data is written through encode on the request's thread).
                            FusionContext.setCurrent(previous);
                        }
                    }
                };
                apolloClientBuilder.addCustomTypeAdapter(customTypeEnum, adapter);
            }
        }
    }

    @Override
    public boolean serverOk() {
        // Makes no network call; it only checks that the client exists and answers
        // activeCallsCount, so a null client raises an exception and gives false.
        try {
            return apolloClient.activeCallsCount() >= 0;
        } catch (Exception exception) {
            return false;
        }
    }

    @Override
    public String getSchema(String path) {
        try {
            // Decodes the file with the platform's default charset.
            return new String(Files.readAllBytes(Paths.get(path)));
        } catch (IOException ioException) {
            throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, "GET_SCHEMA_EXCEPTION", path), ioException);
        }
    }

    @Override
    public int activeCallsCount() {
        // Like the methods that follow, this delegates straight to the wrapped Apollo client.
        return apolloClient.activeCallsCount();
    }

    @Override
    public ApolloClient.Builder newBuilder() {
        return apolloClient.newBuilder();
    }

    @Override
    public void addOnSubscriptionManagerStateChangeListener(OnSubscriptionManagerStateChangeListener onStateChangeListener) {
        apolloClient.addOnSubscriptionManagerStateChangeListener(onStateChangeListener);
    }

    @Override
    public void removeOnSubscriptionManagerStateChangeListener(OnSubscriptionManagerStateChangeListener onStateChangeListener) {
        apolloClient.removeOnSubscriptionManagerStateChangeListener(onStateChangeListener);
    }

    @Override
    public void clearHttpCache() {
        apolloClient.clearHttpCache();
    }

    @Override
    public void clearNormalizedCache() {
        apolloClient.clearNormalizedCache();
    }

    @Override
    public void clearNormalizedCache(ApolloStoreOperation.Callback<Boolean> callback) {
        apolloClient.clearNormalizedCache(callback);
    }

    @Override
    public void disableSubscriptions() {
        apolloClient.disableSubscriptions();
    }

    @Override
    public void enableSubscriptions() {
        apolloClient.enableSubscriptions();
    }

    @Override
    public List<ApolloInterceptorFactory> getApplicationInterceptorFactories() {
        return apolloClient.getApplicationInterceptorFactories();
    }

    @Override
    public List<ApolloInterceptor> getApplicationInterceptors() {
        return apolloClient.getApplicationInterceptors();
    }

    @Override
    public HttpCache getHttpCache() {
        return apolloClient.getHttpCache();
    }

    @Override
    public ScalarTypeAdapters getScalarTypeAdapters() {
        return apolloClient.getScalarTypeAdapters();
    }

    @Override
    public HttpUrl getServerUrl() {
        return apolloClient.getServerUrl();
    }

    @Override
    public SubscriptionManager getSubscriptionManager() {
        return apolloClient.getSubscriptionManager();
    }

    @Override
    public SubscriptionManagerState getSubscriptionManagerState() {
        return apolloClient.getSubscriptionManagerState();
    }

    @Override
    public void idleCallback(IdleResourceCallback idleResourceCallback) {
        apolloClient.idleCallback(idleResourceCallback);
    }

    @Override
    public void startBatchPoller() {
        // startBatchPoller and stopBatchPoller only affect a client built with batching enabled.
        apolloClient.startBatchPoller();
    }

    @Override
    public void stopBatchPoller() {
        apolloClient.stopBatchPoller();
    }

    /**
     * @param opName operation to be performed, its name basically, usually in the client this will be represents by an instance of a class
     * @param params Parameters used by this operation
     * @return The result of the operation as a GraphQLCallImpl
     */
    @Override
    public GraphQLCallImpl query(String opName, Object params) {
        // Parameters are validated and converted into a Map, then checked for null before
        // monitoring starts.
        Map paramValues = CFGraphQLUtils.validateParameters(params);
        TagAttributeList tempAttributeList = null;
        GraphQLCallImpl responseObject = null;
        CFGraphQLUtils.checkNotNull("Query Parameters", paramValues);
        try {
            // Monitoring starts before the class lookup, so a missing operation class is still
            // recorded in the error metrics.
            tempAttributeList = PMTUtilsForGraphQlClient.startGraphQlMonitoring(PMTGraphQlApis.GraphQL_query, tagAttributeList,
                    cfGraphQLConfig.getServiceName(),
                    cfGraphQLConfig.getClientName(), cfGraphQLConfig.getGraphQLServiceURL());
            //gets the correct class object
            Class<?> clazz = getClassForOperation(opName, "Query");

            // get constructor for this class
            Constructor[] clazzDeclaredConstructors = clazz.getDeclaredConstructors();
            // Only the first constructor returned by getDeclaredConstructors is used, because of
            // the break; if the class declares none, responseObject stays null and null is
            // returned.
            for (Constructor constructorIter : clazzDeclaredConstructors) {
                Object clazzObj = null;
                // A constructor with parameters is filled from paramValues by CFGraphQLUtils; a
                // no-argument constructor is called with newInstance.
                if (constructorIter.getParameters() != null && constructorIter.getParameterCount() > 0) {
                    clazzObj = CFGraphQLUtils.invokeParameterizedConstructor(paramValues, constructorIter);
                } else {
                    clazzObj = constructorIter.newInstance();
                }
                // The wrapper also receives the client's scalar adapters, so the custom types
                // registered at construction apply to the response.
                responseObject = new GraphQLCallImpl(apolloClient.query((Query) clazzObj), cfGraphQLConfig, apolloClient.getScalarTypeAdapters());
                break;
            }
            return responseObject;
        } catch (ClassNotFoundException ex) {
            // logThrowMonitorException always throws, so the return statements after it are never
            // reached.
            logThrowMonitorException(opName, ex, "QUERY_OPERATION_NOT_FOUND_EXCEPTION", tempAttributeList);
            return null;
        } catch (Throwable ex) {
            logThrowMonitorException(opName, ex, "QUERY_EXCEPTION", tempAttributeList);
            return null;
        } finally {
            // Ends monitoring with the operation's query document and id when a call was built,
            // and with empty strings when it failed earlier.
            PMTUtilsForGraphQlClient.endGraphQlmonitoring(PMTGraphQlApis.GraphQL_query, tempAttributeList, opName, params, responseObject != null ? responseObject.operation().queryDocument() : "", responseObject != null ? responseObject.operation().operationId() : "");
        }
    }

    /**
     * For example, ("GetUser", "Query") and ("GetUserQuery", "Query") both load ROOT +
     * "GetUserQuery".
     */
    private Class<?> getClassForOperation(String operationName, String operationType) throws ClassNotFoundException {
        // operationType is Query, Mutation or Subscription; appended unless the name already ends with it
        if (operationName.endsWith(operationType))
            operationType = "";
        String classpath = ROOT + operationName + operationType;
        return Class.forName(classpath);
    }

    /**
     * @param opName operation to be performed, its name basically, usually in the client this will be represents by an instance of a class
     * @param params Parameters used by this operation
     * @return The result of the operation as a GraphQLCallImpl
     */
    @Override
    public GraphQLCallImpl mutation(String opName, Object params) {
        // Follows the same steps as query, but builds a Mutation and runs it through
        // apolloClient.mutate.
        Map paramValues = CFGraphQLUtils.validateParameters(params);
        TagAttributeList tempAttributeList = null;
        GraphQLCallImpl responseObject = null;
        CFGraphQLUtils.checkNotNull("Mutation Parameters", paramValues);
        try {
            tempAttributeList = PMTUtilsForGraphQlClient.startGraphQlMonitoring(PMTGraphQlApis.GraphQL_mutation,
                    tagAttributeList, cfGraphQLConfig.getServiceName(),
                    cfGraphQLConfig.getClientName(), cfGraphQLConfig.getGraphQLServiceURL());
            //gets the correct class object
            Class<?> clazz = getClassForOperation(opName, "Mutation");

            // get constructor for this class
            Constructor[] clazzDeclaredConstructors = clazz.getDeclaredConstructors();
            for (Constructor constructorIter : clazzDeclaredConstructors) {
                Object clazzObj = null;
                if (constructorIter.getParameters() != null && constructorIter.getParameterCount() > 0) {
                    clazzObj = CFGraphQLUtils.invokeParameterizedConstructor(paramValues, constructorIter);
                } else {
                    clazzObj = constructorIter.newInstance();
                }
                // Only the first declared constructor is used, as in query.
                responseObject = new GraphQLCallImpl(apolloClient.mutate((Mutation) clazzObj), cfGraphQLConfig, apolloClient.getScalarTypeAdapters());
                break;
            }

            return responseObject;
        } catch (ClassNotFoundException ex) {
            logThrowMonitorException(opName, ex, "MUTATION_OPERATION_NOT_FOUND_EXCEPTION", tempAttributeList);
            return null;
        } catch (Throwable ex) {
            logThrowMonitorException(opName, ex, "MUTATION_EXCEPTION", tempAttributeList);
            return null;
        } finally {
            PMTUtilsForGraphQlClient.endGraphQlmonitoring(PMTGraphQlApis.GraphQL_mutation, tempAttributeList, opName, params, responseObject != null ? responseObject.operation().queryDocument() : "", responseObject != null ? responseObject.operation().operationId() : "");
        }
    }

    /**
     * Logs and wraps the failure, records error metrics only when monitoring had started, then
     * throws.
     */
    private void logThrowMonitorException(String opName, Throwable ex, String key, TagAttributeList pmtAttributeList) {
        CFGraphQLClientException exception = logException(opName, ex, key);
        if (pmtAttributeList != null) {
            PMTUtilsForGraphQlClient.catchErrorMetrics(exception, pmtAttributeList);
        }
        throw exception;
    }

    private CFGraphQLClientException logException(String opName, Throwable ex, String key) {
        // The resource message gets "opName:cause message" as its argument, for example
        // "GetUser:timeout".
        String message = RB.getString(CFGraphQLClientImpl.class, key, opName + ":" + ex.getMessage());
        // The cause's class name is passed first, ahead of the formatted message.
        CFGraphQLClientException exception = new CFGraphQLClientException(ex.getClass().getName(), message, ex);
        CFLogs.APPLICATION_LOG.error(exception);
        return exception;
    }

    /**
     * @param opName operation to be performed, its name basically, usually in the client this will be represents by an instance of a class
     * @param params Parameters used by this operation
     * @return The result of the operation as a GraphQLSubscriptionCallImpl
     */
    @Override
    public GraphQLSubscriptionCallImpl subscribe(String opName, Object params) {
        // Like query and mutation, but the wrapper gets the operation name and no scalar adapters.
        Map paramValues = CFGraphQLUtils.validateParameters(params);
        TagAttributeList tempAttributeList = null;
        CFGraphQLUtils.checkNotNull("Subscription Parameters", paramValues);
        try {
            tempAttributeList = PMTUtilsForGraphQlClient.startGraphQlMonitoring(PMTGraphQlApis.GraphQL_subscription,
                    tagAttributeList, cfGraphQLConfig.getServiceName(),
                    cfGraphQLConfig.getClientName(), cfGraphQLConfig.getGraphQLServiceURL());
            //gets the correct class object
            Class<?> clazz = getClassForOperation(opName, "Subscription");

            // get constructor for this class
            Constructor[] clazzDeclaredConstructors = clazz.getDeclaredConstructors();
            for (Constructor constructorIter : clazzDeclaredConstructors) {
                Object clazzObj = null;
                if (constructorIter.getParameters() != null && constructorIter.getParameterCount() > 0) // parameterized constructor
                {
                    clazzObj = CFGraphQLUtils.invokeParameterizedConstructor(paramValues, constructorIter);
                } else {
                    clazzObj = constructorIter.newInstance();
                }
                // Returns from inside the loop with the first declared constructor; the finally
                // block still runs before the method returns.
                return new GraphQLSubscriptionCallImpl(apolloClient.subscribe((Subscription) clazzObj), cfGraphQLConfig, opName);
            }
        } catch (ClassNotFoundException ex) {
            logThrowMonitorException(opName, ex, "SUBSCRIBE_OPERATION_NOT_FOUND_EXCEPTION", tempAttributeList);
            return null;
        } catch (Throwable ex) {
            logThrowMonitorException(opName, ex, "SUBSCRIBE_EXCEPTION", tempAttributeList);
            return null;
        } finally {
            // Tags the monitoring entry as a subscription before ending it; the query document and
            // id are passed as empty strings.
            if (tempAttributeList != null)
                tempAttributeList.addTagAttribute("operation_type", PMTGraphQlApis.GraphQL_subscription);
            PMTUtilsForGraphQlClient.endGraphQlmonitoring(PMTGraphQlApis.GraphQL_subscription, tempAttributeList, opName, params, "", "");
        }
        // Reached only when the operation class declares no constructors.
        return null;
    }

    /**
     * The standard GraphQL introspection query, whose answer describes the server's schema.
     */
    private static final String INTROSPECTION_QUERY = "query IntrospectionQuery { __schema { queryType { name }"
            + " mutationType { name } subscriptionType { name } types { ...FullType }"
            + " directives { name description locations args { ...InputValue } } } }"
            + " fragment FullType on __Type { kind name description"
            + " fields(includeDeprecated: true) { name description args { ...InputValue } type { ...TypeRef }"
            + " isDeprecated deprecationReason } inputFields { ...InputValue } interfaces { ...TypeRef }"
            + " enumValues(includeDeprecated: true) { name description isDeprecated deprecationReason }"
            + " possibleTypes { ...TypeRef } }"
            + " fragment InputValue on __InputValue { name description type { ...TypeRef } defaultValue }"
            + " fragment TypeRef on __Type { kind name ofType { kind name ofType { kind name ofType { kind name"
            + " ofType { kind name ofType { kind name ofType { kind name ofType { kind name } } } } } } } }";

    /**
     * Posts the introspection query to serverUrl, with the config's headers, and writes the JSON
     * answer to path, where getSchema reads it back.
     */
    @Override
    public void downloadSchema(String serverUrl, String path) {
        // Builds a one-off OkHttp client, not Apollo's, with an interceptor fed by the
        // configuration's HTTP client setting.
        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(new AuthorizationInterceptor(cfGraphQLConfig.getHttpClient())).build();
        try {
            // Sends the body {"query": INTROSPECTION_QUERY} using the media type defined by
            // GraphQLHTTPClient.
            RequestBody body = RequestBody.create(new JSONObject().put("query", INTROSPECTION_QUERY).toString(), MediaType.parse(GraphQLHTTPClient.MEDIA_TYPE));
            // try-with-resources closes the response and its body, including when the status check
            // throws.
            try (Response response = httpClient.newCall(new Request.Builder().url(serverUrl).post(body).build()).execute()) {
                // A non-2xx answer, such as 401, becomes an IOException like "401 Unauthorized"
                // and is wrapped the same way as a write failure.
                if (!response.isSuccessful()) {
                    throw new IOException(response.code() + " " + response.message());
                }
                // Writes the raw response bytes to path, replacing any existing file.
                Files.write(Paths.get(path), response.body().bytes());
            }
        } catch (IOException | IllegalArgumentException exception) {
            // An invalid URL from the Request builder raises IllegalArgumentException and is
            // wrapped here along with I/O errors.
            throw new CFGraphQLClientException(RB.getString(CFGraphQLClientImpl.class, "GET_SCHEMA_EXCEPTION", path), exception);
        }
    }

    public String getName() {
        return CFGRAPHQLCLIENT;
    }

    @Override
    public void shutDown() {
        // Stops the batch poller while the client is still set, then drops the client; later
        // delegating calls then find a null client.
        stopBatchPoller();
        apolloClient = null;
    }

    public ApolloClient getApolloClient() {
        return apolloClient;
    }

    public void setApolloClient(ApolloClient apolloClient) {
        // Replaces only the Apollo client; ROOT and cfGraphQLConfig keep their values from
        // construction.
        this.apolloClient = apolloClient;
    }

    public CFGraphQLConfig getCfGraphQLConfig() {
        return cfGraphQLConfig;
    }
}
