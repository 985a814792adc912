/*
 * Tests the GraphQLClientService that the activator registers in an embedded Felix framework:
 * registration and removal, how a config struct is read, and when getGraphQLClient returns an
 * existing client. Each test owns its own Host, so the service and its clients start fresh for
 * every test.
 */
package coldfusion.graphql.graphqlClient;

import static coldfusion.graphql.graphqlClient.Host.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.graphql.client.GraphQLClient;
import coldfusion.graphql.graphqlClient.config.CFGraphQLConfig;
import coldfusion.osgi.services.GraphQLClientService;
import coldfusion.runtime.Struct;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

class GraphQLClientServiceTest {

    private static final String URL = "http://localhost:1/graphql";

    @Test
    void startRegistersTheServiceAndStopUnregistersIt() throws Exception {
        try (Host host = new Host()) {
            BundleContext context = host.felix.getBundleContext();
            // The Host's start already registered exactly one service. stop must remove it, after
            // which the lookup returns null rather than an empty array.
            assertEquals(1, context.getServiceReferences(GraphQLClientService.class.getName(), null).length);
            assertEquals("GRAPHQLCLIENT", host.service.getName());
            host.activator.stop(context);
            assertNull(context.getServiceReferences(GraphQLClientService.class.getName(), null));
            // The activator is started again, so Host.close stops it once more.
            host.activator.start(context);
        }
    }

    @Test
    void configIsFilledFromKeysOfAnyCase() throws Exception {
        try (Host host = new Host()) {
            // Keys are given in upper and mixed case, and booleans and numbers are given as
            // strings ("no", "yes", "5", "3"), yet all of them are read into the typed config.
            Struct config = struct("CLIENT_NAME", "books", "Service_Name", "bookstore", "SERVICE_URL", URL,
                    "HEADERS", struct("X-Token", "secret"), "RAW_HTTP_CLIENT", "no", "ROOT_PACKAGE_NAME", "generated.books",
                    "SUBSCRIPTION_CONFIGURATION", struct("WEBSOCKET_URL", "ws://localhost:1/graphql",
                            "SUBSCRIPTION_HEARTBEAT_TIMEOUT", "5", "SUBSCRIPTION_HEARTBEAT_TIMEUNIT", "seconds"),
                    "BATCHING_CONFIGURATION", struct("ENABLED", "yes", "BATCH_INTERVAL_MS", 20, "MAX_BATCH_SIZE", "3"),
                    "CACHE_CONFIGURATION", struct("CACHE_POLICY", "CACHE_FIRST"));
            CFGraphQLConfig filled = (CFGraphQLConfig) host.service.getGraphQLClientConfig(config);
            assertEquals("books", filled.getClientName());
            assertEquals("bookstore", filled.getServiceName());
            assertEquals(URL, filled.getGraphQLServiceURL());
            // The headers struct comes back from getHttpClient as the header map.
            assertEquals(Map.of("X-Token", "secret"), filled.getHttpClient());
            // The string "no" is read as false, and "yes" as true.
            assertFalse(filled.isRawHttpClient());
            assertEquals("generated.books", filled.getRootFolder());
            assertEquals("ws://localhost:1/graphql", filled.getCfGraphQLSubscriptionConfig().getWebsocketUrl());
            assertEquals(5, filled.getCfGraphQLSubscriptionConfig().getSubscription_heartbeat_timeout());
            assertEquals("seconds", filled.getCfGraphQLSubscriptionConfig().getSubscription_heartbeat_timeunit());
            assertTrue(filled.getCfGraphQLBatchConfig().isEnabled());
            assertEquals(20, filled.getCfGraphQLBatchConfig().getBatchInterval());
            assertEquals(3, filled.getCfGraphQLBatchConfig().getBatchSize());
            assertEquals("CACHE_FIRST", filled.getCfGraphQLCacheConfig().getCachePolicy());
        }
    }

    @Test
    void clientsAreMadeOncePerConfigAndBadKeysAreRefused() throws Exception {
        try (Host host = new Host()) {
            Struct config = struct("service_url", URL, "root_package_name", "generated.books");
            CFGraphQLClientImpl client = assertInstanceOf(CFGraphQLClientImpl.class, host.service.getGraphQLClient(config));
            assertEquals("graphqlclient", client.getName());
            // A second struct with equal keys and values yields the same instance, so a new struct
            // with the same content does not make a new client.
            assertSame(client, host.service.getGraphQLClient(struct("service_url", URL, "root_package_name", "generated.books")));
            assertTrue(host.service.verifyConnection(config));
            // RAW_HTTP_CLIENT set to true gives a GraphQLHTTPClient instead, with no
            // root_package_name needed.
            assertInstanceOf(GraphQLHTTPClient.class, host.service.getGraphQLClient(struct("SERVICE_URL", URL, "RAW_HTTP_CLIENT", true)));
            assertTrue(host.service.verifyConnection(struct("SERVICE_URL", URL, "RAW_HTTP_CLIENT", true)));

            // Requests at once with one config get one client.
            ExecutorService pool = Executors.newFixedThreadPool(8);
            // Each of the ten rounds has its own client_name, so no earlier round's client is
            // found and each round races to build a new one.
            for (int round = 0; round < 10; round++) {
                Struct shared = struct("service_url", URL, "root_package_name", "generated.books", "client_name", "shared-" + round);
                // The barrier releases all 8 tasks together, one per pool thread, so their
                // getGraphQLClient calls overlap.
                CyclicBarrier together = new CyclicBarrier(8);
                List<Callable<GraphQLClient>> requests = Collections.nCopies(8, () -> {
                    together.await();
                    return host.service.getGraphQLClient(shared);
                });
                Set<GraphQLClient> made = new HashSet<>();
                for (Future<GraphQLClient> request : pool.invokeAll(requests)) {
                    made.add(request.get());
                }
                // All 8 results are the same object, so the set holds a single entry.
                assertEquals(1, made.size());
            }
            pool.shutdown();

            // An unknown key is refused, and its name appears in the message.
            CFGraphQLClientException unknown = assertThrows(CFGraphQLClientException.class,
                    () -> host.service.getGraphQLClient(struct("service_url", URL, "colour", "blue")));
            assertTrue(unknown.getMessage().contains("colour"), unknown.getMessage());
            // A service_url of only a space counts as empty and is refused, with service_url named
            // in the message.
            CFGraphQLClientException empty = assertThrows(CFGraphQLClientException.class,
                    () -> host.service.getGraphQLClient(struct("service_url", " ")));
            assertTrue(empty.getMessage().contains("service_url"), empty.getMessage());
        }
    }

    @Test
    void mainPrintsItsLine() {
        // System.out is swapped for a buffer to capture Main's output. The finally block restores
        // it even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("Hello world!", printed.toString().trim());
    }
}
