/*
 * Sends GraphQL queries over OkHttp as JSON POST requests and returns a map that describes the
 * request and its response. The constructor accepts a struct or map, creates one OkHttpClient, and
 * reads the service URL, headers, client name and service name from it. fetchResponse takes the
 * query text inline or from a .graphql file, wraps it with its variables in a JSON body, adds the
 * configured headers and sends it. It reports the start, the end and any errors to the PMT
 * monitoring helpers. Failures are logged and wrapped in CFGraphQLClientException.
 */
package coldfusion.graphql.graphqlClient;

import coldfusion.graphql.client.GraphQLClient;
import coldfusion.log.CFLogs;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class GraphQLHTTPClient implements GraphQLClient {

    public static final String MEDIA_TYPE = "application/json; charset=utf-8";

    private OkHttpClient okHttpClient;
    private String serverURL;
    private Map<String, String> headers;
    private String clientName;
    private String serviceName;

    /**
     * Any argument other than a Struct or Map is rejected before any field is set.
     */
    public GraphQLHTTPClient(Object config) {

        if(config instanceof Struct || config instanceof Map){
            getCFGraphQLClient((Map) config);
        }
        else {
            throw new CFGraphQLClientException(RB.getString(GraphQLHTTPClient.class, "Invalid Client Config Exception"));
        }
    }

    /**
     * Double-checked so that the client and its settings are set up once per instance; the
     * configuration is read only on that first creation, and later calls ignore their argument.
     */
    private OkHttpClient getCFGraphQLClient(Map<String, Object> serverConfiguration) {

        OkHttpClient currentClient = okHttpClient;

        if(currentClient == null){
            synchronized(this){
                currentClient = okHttpClient;
                if(currentClient == null) {
                    currentClient = new OkHttpClient();
                    okHttpClient = currentClient;
                    initializeServerConfiguration(serverConfiguration);
                }
            }
        }
        return currentClient;
    }

    private void initializeServerConfiguration(Map<String, Object> configSettings){

        // service_url is required; a null or empty value fails here, before any URL is stored.
        if (CFGraphQLUtils.isNullOrEmpty((String) configSettings.get("service_url"))) {
            throw new CFGraphQLClientException(RB.getString(GraphQLHTTPClient.class, "INVALID_CONFIG_PARAM_EXCEPTION", "service_url"));
        }

        serverURL = (String) configSettings.get("service_url");

        // Headers are optional; a value that is not a Map fails the cast, and that error is
        // rethrown as CFGraphQLClientException.
        if(configSettings.get("headers") != null) {
            try {
                headers = (Map) configSettings.get("headers");
            } catch (Exception exception) {
                throw new CFGraphQLClientException(exception.getMessage(), exception);
            }
        }
        // Both names may be null; here they are only passed to monitoring.
        clientName = (String) configSettings.get("client_name");
        serviceName = (String) configSettings.get("service_name");
    }

    /**
     * Input that ends in ".graphql" is read in full from that path with the platform charset; any
     * other input is the query itself. For example, "q/hero.graphql" is read from disk, while "{
     * hero { name } }" is sent as written.
     */
    private String getGraphQLQuery(String gqlQueryorFile){
        String gql = gqlQueryorFile.trim();

        if (gql.endsWith(".graphql")) {
            try {
                gql = new String(Files.readAllBytes(Paths.get(gqlQueryorFile)));
            } catch (IOException ioException) {
                throw new CFGraphQLClientException(ioException.getMessage());
            }
        }
        return gql;
    }


    /**
     * Rejects null or empty input; text of only spaces passes and becomes an empty query after
     * trimming.
     */
    public Map fetchResponse(String gqlQueryorFile){

        if(gqlQueryorFile == null || gqlQueryorFile.isEmpty()) {
            throw new CFGraphQLClientException(RB.getString(GraphQLHTTPClient.class, "EMPTY_GRAPHQL_QUERY"));
        }

        return fetchResponse(gqlQueryorFile, new HashMap());
    }

    /**
     * The params are serialized first; each entry then becomes a JSON variable named by
     * key.toString().
     */
    public Map fetchResponse(String gqlQueryorFile, Map params){

        TagAttributeList tempAttributeList = null;
        String operationName  = "";
        Response response = null;
        String responseData = "";
        String gqlQuery = getGraphQLQuery(gqlQueryorFile.trim());
        JSONObject variables = new JSONObject();

        params = CFGraphQLUtils.serializeStruct(params);

        int requestSize = 0;

        try{
            tempAttributeList = PMTUtilsForGraphQlClient.startGraphQlMonitoring(PMTGraphQlApis.GraphQL_fetchResponse, tagAttributeList, serviceName, clientName, serverURL);
            operationName = PMTUtilsForGraphQlClient.extractOperationNameAndType(gqlQuery, tempAttributeList);
            // For query "{ hero(id:$id) { name } }" with params {id:1}, the body is {"query":"{
            // hero(id:$id) { name } }","variables":{"id":1}}.
            JSONObject jsonObject= new JSONObject();
            jsonObject.put("query", gqlQuery);

            for (Object o : params.entrySet()) {
                Map.Entry param = (Map.Entry) o;
                variables.put(param.getKey().toString(), param.getValue());
            }
            jsonObject.put("variables", variables);
            RequestBody requestBody = RequestBody.create(jsonObject.toString(), MediaType.parse(MEDIA_TYPE));
            // Always a POST to the configured service URL, whatever the operation type.
            Request.Builder requestBuilder = new Request.Builder().url(serverURL).post(requestBody);

            if(headers!=null) {
                Iterator headersIterator = headers.entrySet().iterator();
                while (headersIterator.hasNext()) {

                    Map.Entry<String, String> entry = (Map.Entry<String,String>) headersIterator.next();
                    requestBuilder.addHeader(entry.getKey(),entry.getValue());
                }
            }

            Request request = requestBuilder.build();
            // The size of the JSON body sent.
            requestSize = (int) requestBody.contentLength();

            // The call blocks until the response arrives; string() reads the whole body before the
            // status check, so Data still holds the server's body on an error status.
            response = okHttpClient.newCall(request).execute();
            responseData = response.body().string();
            // isSuccessful covers codes 200–299; for example, a 400 is logged with its reason
            // phrase as the message.
            if(!response.isSuccessful()){
                logThrowMonitorException(operationName, new CFGraphQLClientException(response.message()) , "FETCH_RESPONSE_EXCEPTION", tempAttributeList);
            }

        }
        catch(IOException ioException){
            // On an I/O failure, Data holds the exception message (its description when it has
            // none), and Message and Response_code are absent because response stays null.
            responseData = Objects.toString(ioException.getMessage(), ioException.toString());
            logThrowMonitorException(operationName, ioException, "FETCH_RESPONSE_EXCEPTION", tempAttributeList);
        }
        finally {
            // Returning here hands back the result map even when an error was raised above

            Map cfGraphQLClientResponse = new HashMap();
            // The query, URL and variables are always present; the timing and status fields are
            // present only when a response arrived.
            cfGraphQLClientResponse.put("QueryDocument", gqlQuery);
            cfGraphQLClientResponse.put("service_url", serverURL);
            cfGraphQLClientResponse.put("variables", variables.toString());
            if (response != null) {
                cfGraphQLClientResponse.put("Message", response.message());
                cfGraphQLClientResponse.put("Response_code", response.code());
                cfGraphQLClientResponse.put("SentRequestAtMillis", response.sentRequestAtMillis());
                cfGraphQLClientResponse.put("ReceivedResponseAtMillis", response.receivedResponseAtMillis());
            }
            cfGraphQLClientResponse.put("Data", responseData);
            // The byte count of the response text in the platform charset; for example, "ok" gives
            // 2.
            cfGraphQLClientResponse.put("ResponseSize (Bytes)", responseData.getBytes().length);
            cfGraphQLClientResponse.put("RequestSize (Bytes)", requestSize);
            // Closes the monitoring started above, passing the operation name, the serialized
            // params and the result map.
            PMTUtilsForGraphQlClient.endGraphQlmonitoring(PMTGraphQlApis.GraphQL_fetchResponse, tempAttributeList, operationName, params, cfGraphQLClientResponse);
            return cfGraphQLClientResponse;
        }
    }


    /**
     * Error metrics are recorded only when monitoring produced an attribute list; the exception is
     * logged and thrown either way.
     */
    private void logThrowMonitorException(String opName, Throwable ex, String key, TagAttributeList pmtAttributeList){

        CFGraphQLClientException exception = logException(opName, ex, key);
        if(pmtAttributeList != null) {
            PMTUtilsForGraphQlClient.catchErrorMetrics(exception, pmtAttributeList);
        }
        throw exception;
    }

    private CFGraphQLClientException logException(String opName, Throwable ex, String key) {

        // The text comes from CFGraphQLClientImpl's bundle; for example, operation "getHero"
        // failing with "timeout" fills the key's message with "getHero:timeout".
        String message = RB.getString(CFGraphQLClientImpl.class, key
                ,opName + ":" +ex.getMessage()
        );
        CFGraphQLClientException exception = new CFGraphQLClientException(ex.getClass().getName(), message, ex);
        CFLogs.APPLICATION_LOG.error(exception);
        return exception;

    }

}
