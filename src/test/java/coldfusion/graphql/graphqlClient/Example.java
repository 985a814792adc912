/*
 * Starts the host, builds a client for the books package from the two URLs given, and runs a
 * single query, mutation, subscription or raw fetch, printing what comes back. The try block
 * closes the host before the exit call. The subscribe case blocks on a latch until onFailure or
 * onCompleted counts it down.
 */
package coldfusion.graphql.graphqlClient;

import static coldfusion.graphql.graphqlClient.Host.struct;

import coldfusion.runtime.Closure;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Does the host's part and runs one call (see the README):
 * <pre>
 * SERVICE_URL WEBSOCKET_URL query|mutation|subscribe NAME [VARIABLES_JSON]
 * SERVICE_URL WEBSOCKET_URL fetch "QUERY TEXT" [VARIABLES_JSON]
 * </pre>
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        try (Host host = new Host()) {
            Struct config = struct("service_url", args[0], "websocket_url", args[1], "root_package_name", "generated.books");
            // args[4] is optional; without it, an empty list means no variables.
            Object variables = args.length > 4 ? variables(args[4]) : new ArrayList<>();
            switch (args[2]) {
                case "query":
                    System.out.println(((CFGraphQLClientImpl) host.service.getGraphQLClient(config)).query(args[3], variables).execute());
                    break;
                case "mutation":
                    System.out.println(((CFGraphQLClientImpl) host.service.getGraphQLClient(config)).mutation(args[3], variables).execute());
                    break;
                case "subscribe":
                    // A count of one is enough: whichever of failure or completion comes first
                    // releases the main thread.
                    CountDownLatch ended = new CountDownLatch(1);
                    ((CFGraphQLClientImpl) host.service.getGraphQLClient(config)).subscribe(args[3], variables).execute(
                            new Closure("onResponse", call -> print(call[0])),
                            new Closure("onFailure", call -> {
                                print(call[0]);
                                ended.countDown();
                                return null;
                            }),
                            new Closure("onCompleted", call -> {
                                ended.countDown();
                                return null;
                            }));
                    ended.await();
                    break;
                case "fetch":
                    // raw_http_client makes the service return a GraphQLHTTPClient, which takes
                    // the query text itself instead of an operation name.
                    config.put("raw_http_client", true);
                    GraphQLHTTPClient client = (GraphQLHTTPClient) host.service.getGraphQLClient(config);
                    // Variables are passed only when given; the Struct built from the JSON is used
                    // as a Map here.
                    System.out.println(args.length > 4 ? client.fetchResponse(args[3], (Map) variables) : client.fetchResponse(args[3]));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown call " + args[2]);
            }
        }
        // OkHttp's idle dispatcher threads would otherwise hold the JVM for a minute.
        System.exit(0);
    }

    /**
     * Prints the value and gives the closure a null result.
     */
    private static Object print(Object value) {
        System.out.println(value);
        return null;
    }

    /**
     * The JSON object as a struct, its keys in the order written: an operation's variables are
     * matched to its constructor by position.
     */
    static Struct variables(String json) {
        Map<String, Object> values = new JSONObject(json).toMap();
        Struct struct = new Struct();
        // Keys are sorted by where their quoted name first appears in the text. For example, with
        // {"b":1,"a":2}, b has index 1 and a has index 7, so b comes first.
        values.keySet().stream().sorted(Comparator.comparingInt(key -> json.indexOf('"' + key + '"')))
                .forEach(key -> struct.put(key, values.get(key)));
        return struct;
    }
}
