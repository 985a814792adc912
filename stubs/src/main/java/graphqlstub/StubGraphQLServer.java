/*
 * Stand-in for the GraphQL servers that clients of the bundle talk to: a small test server, not a
 * real service. graphql-java executes each request against an in-memory store of books (see
 * schema.sdl). HTTP POST /graphql takes one request or a JSON array of them (Apollo's batching);
 * a WebSocket on a port of its own speaks the graphql-ws subscription protocol of Apollo 2.x.
 */
package graphqlstub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.GraphQLContext;
import graphql.execution.CoercedVariables;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.schema.Coercing;
import graphql.schema.DataFetcher;
import graphql.schema.GraphQLScalarType;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Serves GraphQL over HTTP and over a WebSocket, running every operation from either path through
 * execute against one graphql-java instance and one in-memory book store. The constructor builds
 * the schema from /schema.sdl, starts the HTTP server, then waits until the socket server has
 * started or failed to bind. Only after that does it schedule a keep-alive, sent once a second to
 * every open socket, whether or not that socket has sent connection_init. close stops the
 * keep-alives before stopping the socket and HTTP servers.
 */
public class StubGraphQLServer implements AutoCloseable {

    /** Time between two countdown events. */
    private static final long TICK_MILLIS = 100;

    private final Map<String, Map<String, Object>> books = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final AtomicInteger requestCount = new AtomicInteger();
    private final GraphQL graphQL;
    private final HttpServer http;
    private final SubscriptionSocket webSocket;
    private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor();

    /**
     * Starts the server on localhost; a port of 0 takes any free port.
     */
    public StubGraphQLServer(int httpPort, int webSocketPort) throws IOException, InterruptedException {
        graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(
                new SchemaParser().parse(new InputStreamReader(
                        StubGraphQLServer.class.getResourceAsStream("/schema.sdl"), StandardCharsets.UTF_8)),
                wiring())).build();
        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        webSocket = new SubscriptionSocket(webSocketPort);
        webSocket.start();
        webSocket.started.await();
        keepAlive.scheduleAtFixedRate(() -> webSocket.broadcast(message("ka", null, null)), 1, 1, TimeUnit.SECONDS);
    }

    public static void main(String[] args) throws Exception {
        StubGraphQLServer server = new StubGraphQLServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("GraphQL server stand-in: " + server.getHttpUrl() + " and " + server.getWebSocketUrl());
    }

    public String getHttpUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/graphql";
    }

    public String getWebSocketUrl() {
        return "ws://localhost:" + webSocket.getPort() + "/graphql";
    }

    /**
     * The HTTP requests served so far; a batch of operations is one request.
     */
    public int getRequestCount() {
        return requestCount.get();
    }

    @Override
    public void close() throws InterruptedException {
        keepAlive.shutdownNow();
        webSocket.stop(1000);
        http.stop(0);
    }

    private RuntimeWiring wiring() {
        DataFetcher<Object> book = env -> {
            Map<String, Object> found = books.get(env.<String>getArgument("id"));
            if (found == null) {
                throw new IllegalArgumentException("No book with id " + env.getArgument("id"));
            }
            return found;
        };
        DataFetcher<Object> allBooks = env -> {
            List<Map<String, Object>> matching = new ArrayList<>();
            synchronized (books) {
                for (Map<String, Object> each : books.values()) {
                    if (env.getArgument("title") == null || env.getArgument("title").equals(each.get("title"))) {
                        matching.add(each);
                    }
                }
            }
            return matching;
        };
        DataFetcher<Object> header = env -> env.getGraphQlContext().<Headers>get("headers").getFirst(env.getArgument("name"));
        DataFetcher<Object> addBook = env -> {
            Map<String, Object> added = new LinkedHashMap<>();
            added.put("id", String.valueOf(nextId.getAndIncrement()));
            added.put("title", env.getArgument("title"));
            added.put("published", env.getArgument("published"));
            books.put((String) added.get("id"), added);
            return added;
        };
        DataFetcher<Object> countdown = env -> countdown(env.<Integer>getArgument("from"));
        return RuntimeWiring.newRuntimeWiring()
                .scalar(GraphQLScalarType.newScalar().name("Date").coercing(new DateAsString()).build())
                .type("Query", type -> type.dataFetcher("book", book).dataFetcher("books", allBooks).dataFetcher("header", header))
                .type("Mutation", type -> type.dataFetcher("addBook", addBook))
                .type("Subscription", type -> type.dataFetcher("countdown", countdown))
                .build();
    }

    /**
     * Date values pass as strings.
     */
    private static final class DateAsString implements Coercing<String, String> {

        @Override
        public String serialize(Object value, GraphQLContext context, Locale locale) {
            return value.toString();
        }

        @Override
        public String parseValue(Object value, GraphQLContext context, Locale locale) {
            return value.toString();
        }

        @Override
        public String parseLiteral(Value<?> literal, CoercedVariables variables, GraphQLContext context, Locale locale) {
            return ((StringValue) literal).getValue();
        }
    }

    /**
     * Sends from, from - 1, ... 0, one a tick, then completes; cancel stops it.
     */
    private static Publisher<Integer> countdown(int from) {
        return subscriber -> {
            AtomicBoolean cancelled = new AtomicBoolean();
            subscriber.onSubscribe(new Subscription() {
                // Demand is ignored: once subscribed, every number from the start value down to 0
                // is sent, whatever count was requested.
                @Override
                public void request(long count) {
                }

                @Override
                public void cancel() {
                    cancelled.set(true);
                }
            });
            Thread ticker = new Thread(() -> {
                try {
                    for (int next = from; next >= 0 && !cancelled.get(); next--) {
                        subscriber.onNext(next);
                        Thread.sleep(TICK_MILLIS);
                    }
                    if (!cancelled.get()) {
                        subscriber.onComplete();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            ticker.setDaemon(true);
            ticker.start();
        };
    }

    /**
     * Runs one {"query", "variables", "operationName"} request; header(name) reads the headers.
     */
    private ExecutionResult execute(JSONObject request, Headers headers) {
        JSONObject variables = request.optJSONObject("variables");
        return graphQL.execute(ExecutionInput.newExecutionInput()
                .query(request.getString("query"))
                .operationName(request.optString("operationName", null))
                .variables(variables == null ? Map.of() : variables.toMap())
                .graphQLContext(Map.of("headers", headers))
                .build());
    }

    private void serve(HttpExchange exchange) throws IOException {
        requestCount.incrementAndGet();
        int status = 404;
        String answer = "Not Found";
        // Only a POST to /graphql is served. A GET with the query in the URL, which many GraphQL
        // servers accept, gets 404 here, and it is still counted in requestCount.
        if (exchange.getRequestURI().getPath().equals("/graphql") && exchange.getRequestMethod().equals("POST")) {
            Object request = new JSONTokener(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).nextValue();
            List<Object> results = new ArrayList<>();
            if (request instanceof JSONArray) {
                for (Object each : (JSONArray) request) {
                    results.add(execute((JSONObject) each, exchange.getRequestHeaders()).toSpecification());
                }
            }
            status = 200;
            answer = json(request instanceof JSONArray ? results
                    : execute((JSONObject) request, exchange.getRequestHeaders()).toSpecification()).toString();
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Maps and lists as JSON, keeping null values (which JSONObject's map constructor drops).
     */
    private static Object json(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            ((Map<?, ?>) value).forEach((key, each) -> object.put(key.toString(), json(each)));
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            ((Collection<?>) value).forEach(each -> array.put(json(each)));
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }

    private static String message(String type, String id, Object payload) {
        JSONObject message = new JSONObject().put("type", type);
        if (id != null) {
            message.put("id", id);
        }
        if (payload != null) {
            message.put("payload", json(payload));
        }
        return message.toString();
    }

    /**
     * The graphql-ws protocol: connection_init is acknowledged, start runs an operation and sends
     * each result as data and then complete, stop cancels one, connection_terminate closes.
     */
    private final class SubscriptionSocket extends WebSocketServer {

        final CountDownLatch started = new CountDownLatch(1);

        SubscriptionSocket(int port) {
            super(new InetSocketAddress("localhost", port),
                    List.of(new Draft_6455(Collections.emptyList(), List.of(new Protocol("graphql-ws")))));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            connection.setAttachment(new ConcurrentHashMap<String, Subscription>());
        }

        @Override
        public void onMessage(WebSocket connection, String text) {
            JSONObject message = new JSONObject(text);
            String id = message.optString("id", null);
            Map<String, Subscription> running = connection.getAttachment();
            switch (message.getString("type")) {
                case "connection_init":
                    connection.send(message("connection_ack", null, null));
                    break;
                case "start":
                    start(connection, id, message.getJSONObject("payload"), running);
                    break;
                case "stop":
                    Subscription stopped = running.remove(id);
                    if (stopped != null) {
                        stopped.cancel();
                    }
                    break;
                case "connection_terminate":
                    connection.close();
                    break;
                // Unknown message types get no reply.
                default:
            }
        }

        private void start(WebSocket connection, String id, JSONObject payload, Map<String, Subscription> running) {
            // Operations sent over the socket get empty headers, so header(name) gives null here,
            // unlike the same query over HTTP.
            ExecutionResult result = execute(payload, new Headers());
            if (!(result.getData() instanceof Publisher)) {
                connection.send(message("data", id, result.toSpecification()));
                connection.send(message("complete", id, null));
                return;
            }
            result.<Publisher<ExecutionResult>>getData().subscribe(new Subscriber<>() {
                @Override
                public void onSubscribe(Subscription subscription) {
                    running.put(id, subscription);
                    subscription.request(Long.MAX_VALUE);
                }

                @Override
                public void onNext(ExecutionResult event) {
                    send(message("data", id, event.toSpecification()));
                }

                @Override
                public void onError(Throwable error) {
                    send(message("error", id, Map.of("message", String.valueOf(error.getMessage()))));
                }

                @Override
                public void onComplete() {
                    running.remove(id);
                    send(message("complete", id, null));
                }

                private void send(String text) {
                    if (connection.isOpen()) {
                        connection.send(text);
                    }
                }
            });
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
            Map<String, Subscription> running = connection.getAttachment();
            if (running != null) {
                running.values().forEach(Subscription::cancel);
            }
        }

        @Override
        public void onError(WebSocket connection, Exception error) {
            if (connection == null) {
                started.countDown();
            }
        }
    }
}
