/*
 * Static helpers that connect ColdFusion values to the Apollo GraphQL client. Configuration
 * helpers turn struct entries into Apollo batch settings, custom scalar mappings and a heartbeat
 * TimeUnit. invokeParameterizedConstructor builds a generated input class: it first unwraps
 * ColdFusion number, boolean, list and struct wrappers through the recursive serializeStruct,
 * serializeList and serializeCFTypes trio, then wraps values in Apollo Input where the constructor
 * asks for it. The populate methods turn either a finished Response or an ApolloException into a
 * plain map keyed by the shared constants. Failures are raised as CFGraphQLClientException with a
 * resource-bundle message.
 */
package coldfusion.graphql.graphqlClient;

import coldfusion.graphql.client.CustomScalar;
import coldfusion.runtime.CFBigDecimal;
import coldfusion.runtime.CFBigInteger;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.util.OrderedHashMap;
import coldfusion.util.RB;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationDataJsonSerializer;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ScalarType;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.exception.ApolloException;
import com.apollographql.apollo.internal.batch.BatchConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class CFGraphQLUtils {

    public static final String INPUT_TYPE = "com.apollographql.apollo.api.Input<";
    public static final String CUSTOM_SCALAR_TYPE ="coldfusion.graphql.client.CustomScalar>";

    /**
     * Whitespace-only text counts as empty, so "  " returns true as well as null and "".
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
    
    /**
     * If any one of the flag, interval and size keys is present, all three are read and cast
     * together; only a struct with none of them is rejected. Example: {enabled:true,
     * batch_interval_ms:10, max_batch_size:5} gives BatchConfig(true, 10, 5).
     */
    public static BatchConfig prepareBatchConfigFromClientConfig(Struct clientConfig){
        boolean batchingEnabled = false;
        long batchInterval =0;
        int maxBatchSize =0;

        if(clientConfig.containsKey(CFGraphQLConstants.BATCHING_ENABLED) || clientConfig.containsKey(CFGraphQLConstants.BATCH_INTERVAL_MS) || clientConfig.containsKey(CFGraphQLConstants.MAX_BATCH_SIZE)){
            batchingEnabled = Cast._boolean(clientConfig.get(CFGraphQLConstants.BATCHING_ENABLED));
            batchInterval = Cast._long(clientConfig.get(CFGraphQLConstants.BATCH_INTERVAL_MS));
            maxBatchSize = Cast._int(clientConfig.get(CFGraphQLConstants.MAX_BATCH_SIZE));
        }
        else{
            throw new CFGraphQLClientException(RB.getString(CFGraphQLUtils.class, "Incorrect Configuration for Batching Config. Batching Configuration should provide <enable, batch_interval_ms,max_batch_size> as parameters"));
        }
        return new BatchConfig(batchingEnabled, batchInterval, maxBatchSize);
    }

    /**
     * Builds one Apollo ScalarType per struct key, where the key is the GraphQL scalar name and
     * its value, read as text, is the Java class name. Example: {Date:"java.util.Date"} gives
     * typeName "Date" and className "java.util.Date". className reads the struct again on every
     * call, so later changes to that entry show through.
     */
    public static ArrayList<ScalarType> getScalarTypes(Struct scalarType) {
        ArrayList<ScalarType> scalarTypes = new ArrayList<ScalarType>();
        for (Object iter : scalarType.keySet()) {
            scalarTypes.add(new ScalarType() {

                // Captured once per loop pass, so each anonymous instance keeps its own key.
                final String typeName = iter.toString();

                @NotNull
                @Override
                public String typeName() {
                    return typeName;
                }

                @NotNull
                @Override
                public String className() {
                    return scalarType.get(typeName).toString();
                }
            });
        }
        return scalarTypes;
    }

    /**
     * Fills the constructor's parameters by position from the map's values, not by name, so the
     * map's iteration order must match the constructor's parameter order. serializeStruct keeps
     * that order because it copies into a LinkedHashMap.
     */
    public static Object invokeParameterizedConstructor(Map paramValues, Constructor constructorIter)
            throws InstantiationException, IllegalAccessException, InvocationTargetException, IllegalArgumentException, SecurityException, ClassNotFoundException {
        Parameter constructorParams[] = constructorIter.getParameters();
        Object []constructorParamsResult = new Object[constructorParams.length];

        // Unwraps first, so that a CFInteger becomes an Integer and can match an Input's type
        // argument below.
        paramValues = serializeStruct(paramValues);
        Object[] values = paramValues.values().toArray();
        Object[] key = paramValues.keySet().toArray();

        // Scenario if user passes all the parameters in Struct as required by Input Type
        if(values.length != constructorParams.length){
            throw new CFGraphQLClientException(RB.getString(CFGraphQLUtils.class,"PARAMETER_COUNT_MISMATCH"));
        }
        for(int i=0; i< constructorParams.length ; i++){
            // For an Input parameter, the value must have exactly the class named by the type
            // argument or be a List; a subclass fails the equals test. Example: for
            // Input<Integer>, an unwrapped Integer 5 is accepted, but a Long 5 is reported with
            // the key at that position.
            if(constructorParams[i].getType().equals(Input.class)){
                ParameterizedType pt = (ParameterizedType) constructorParams[i].getParameterizedType();
                Type  parameterizedType = pt.getActualTypeArguments()[0];
                // A CustomScalar type argument accepts any value, including null, with no type
                // check.
                if(parameterizedType.equals(CustomScalar.class))
                {
                    Object value = null;
                    if(i<values.length) {
                    	value = values[i];
                    }
                    // The value may be null here; the Input is still built, with true as its
                    // second argument.
                    constructorParamsResult[i] = Input.class.getDeclaredConstructors()[0].newInstance( value,true);
                }
                else if(parameterizedType.equals(values[i].getClass()) || values[i] instanceof List) {
                    constructorParamsResult[i] = Input.class.getDeclaredConstructors()[0].newInstance( values[i],true);
                }
                else{
                    // raise exception of data-type mismatch for attribute key[i]
                    throw new CFGraphQLClientException(RB.getString(CFGraphQLUtils.class,"DATA_TYPE_MISMATCH_EXCEPTION",key[i].toString()));
                }
            }
            else{
                // A parameter that is not an Input gets the unwrapped value as is; a wrong type
                // here shows up as an IllegalArgumentException from newInstance.
                constructorParamsResult[i] = values[i];
            }
        }
        return constructorIter.newInstance(constructorParamsResult);
    }

    // converts all the CFStruct, CFList, CFInteger, CFDouble, CFLong, CFBigInteger, CFBigDecimal type objects into respective default data type objects.
    public static Map<String,Object> serializeStruct(Map<String,Object> fields) {
        Map<String,Object> resultMap = new LinkedHashMap<>();
        fields.forEach((key, value) -> {
            resultMap.put(key, serializeCFTypes(value));
        });
        return resultMap;
    }

    // converts all the CFStruct, CFList, CFInteger, CFDouble, CFLong, CFBigInteger, CFBigDecimal type objects into respective default data type objects.
    public static List<Object> serializeList(List<Object> objectList) {
        // Keeps the element order and builds a new list, so the caller's list is not changed.
        List<Object> itemList = new ArrayList<>();
        objectList.forEach((key) ->
        {
            itemList.add(serializeCFTypes(key));
        });
        return itemList;
    }

    // converts all the CFStruct, CFList, CFInteger, CFDouble, CFLong, CFBigInteger, CFBigDecimal type objects into respective default data type objects.
    public static Object serializeCFTypes(Object value){
        if(value instanceof CFBigDecimal){
            value=  Cast._cast(value, BigDecimal.class);
        }
        else if(value instanceof CFBigInteger){
            value= Cast._cast(value, BigInteger.class);
        }
        else if(value instanceof CFInteger){
            value= Cast._cast(value,  Integer.class);
        }
        else if(value instanceof CFLong){
            value=  Cast._cast(value, Long.class);
        }
        else if(value instanceof CFDouble){
            value=  Cast._cast(value, Double.class);
        }
        else if(value instanceof CFBoolean){
            value=  Cast._cast(value, Boolean.class);
        }
        else if (value instanceof  List){
            value = serializeList((List)value);
        }
        else if(value instanceof Struct ){
            value = serializeStruct((Struct) value);
        }
        return value;
    }

    /**
     * Example: checkNotNull("service_url", null) throws with the key named in the message; any
     * non-null value passes, even an empty string.
     */
    public static void checkNotNull(String key, Object value){
        if(value==null)
            throw new CFGraphQLClientException(RB.getString(CFGraphQLUtils.class,"NON_NULL_VALUE_REQUIRED_EXCEPTION",key));
    }

    /**
     * Unit words are matched exactly and are case-sensitive, so "Seconds" or "ms" fall to the
     * default and throw; a null argument makes the string switch throw NullPointerException.
     */
    public static TimeUnit getSubscriptionHeartBeatTimeUnit(String heartBeat){
        // TimeUnit represents time duration at a given granularity and provides utility methods to convert across units, and to perform timing and delay operations in these units.
        switch(heartBeat) {
            case "nano":
                return TimeUnit.NANOSECONDS;
            case "milli":
                return TimeUnit.MILLISECONDS;
            case "micro":
                return TimeUnit.MICROSECONDS;
            case "seconds":
                return TimeUnit.SECONDS;
            case "minutes":
                return TimeUnit.MINUTES;
            case "hours":
                return TimeUnit.HOURS;
            case "days":
                return TimeUnit.DAYS;
            default:
                throw new CFGraphQLClientException(RB.getString(CFGraphQLUtils.class,"Invalid Subscription HeartBeat TimeUnit Parameter <" + heartBeat +"> specified in Server Config"));
        }
    }

    /**
     * Data is written as JSON with two-space indentation through the client's scalar adapters. The
     * size is the byte length of the response's toString in the platform charset. Both keys are
     * left out when the response has no data, while the other keys are always set.
     */
    public static Map populateResponseStruct(Response response, ScalarTypeAdapters scalarTypeAdapters, long requestTime, long responseTime){
        Map cfGraphQLResponse = new HashMap();

        if (response.getData() != null) {
            Operation.Data responseData = (Operation.Data) response.getData();
            cfGraphQLResponse.put(CFGraphQLConstants.DATA, OperationDataJsonSerializer.serialize(responseData, "  ", scalarTypeAdapters));
            cfGraphQLResponse.put(CFGraphQLConstants.RESPONSE_SIZE, response.toString().getBytes().length);
        }
        cfGraphQLResponse.put(CFGraphQLConstants.HAS_ERRORS, response.hasErrors());
        // Only the first error's message is stored under Error; the other errors in the list are
        // dropped from the map.
        if (response.hasErrors()) {
            com.apollographql.apollo.api.Error error = (com.apollographql.apollo.api.Error) response.getErrors().get(0);
            cfGraphQLResponse.put(CFGraphQLConstants.Error, error.getMessage());
        }
        cfGraphQLResponse.put(CFGraphQLConstants.IS_CACHEDRESPONSE, response.isFromCache());
        // These four values come from the operation that was sent, so they are present even when
        // the reply holds only errors.
        cfGraphQLResponse.put(CFGraphQLConstants.VARIABLES, response.getOperation().variables().valueMap());
        cfGraphQLResponse.put(CFGraphQLConstants.QUERY_DOCUMENT, response.getOperation().queryDocument());
        cfGraphQLResponse.put(CFGraphQLConstants.OPERATION, response.getOperation().name().name());
        cfGraphQLResponse.put(CFGraphQLConstants.OPERATIONID, response.getOperation().operationId());
        cfGraphQLResponse.put(CFGraphQLConstants.SENT_REQUEST_TIME, requestTime);
        cfGraphQLResponse.put(CFGraphQLConstants.RECEIVED_RESPONSE_TIME, responseTime);
        return cfGraphQLResponse;
    }


    /**
     * Populate struct response if errors are present
     * @return struct with the exception message, timings and stack trace
     */
    public static Map populateExceptionDetails(ApolloException apolloException, long requestTime, long responseTime) {
        // Used when the call fails outright, so there is no data, cache flag or operation info:
        // only the message, hasErrors fixed at true, both times, and the stack trace as a
        // StackTraceElement array.
        Map cfGraphQLResponse = new HashMap();
        cfGraphQLResponse.put(CFGraphQLConstants.Error, apolloException.getMessage());
        cfGraphQLResponse.put(CFGraphQLConstants.HAS_ERRORS, true);
        cfGraphQLResponse.put(CFGraphQLConstants.RECEIVED_RESPONSE_TIME, responseTime);
        cfGraphQLResponse.put(CFGraphQLConstants.SENT_REQUEST_TIME, requestTime);
        cfGraphQLResponse.put(CFGraphQLConstants.EXCEPTION_STACK_TRACE, apolloException.getStackTrace());
        return cfGraphQLResponse;
    }

    /**
     * Validate Whether parameter passed are list or struct
     */
    public static Map validateParameters(Object parameters) {
        // Accepts any Map as is, and turns an empty List into an empty ordered map; a non-empty
        // List, null or any other type throws.
        if (parameters instanceof Map) {
            return (Map) parameters;
        } else if (parameters instanceof List && ((List<?>) parameters).size() == 0) {
            return new OrderedHashMap();
        } else {
            throw new CFGraphQLClientException(RB.getString(CFGraphQLUtils.class,"Invalid Parameter Type Exception"));
        }
    }
}
