/*
 * Tests the monitoring hooks. With monitoring and GraphQL metrics on, each client call records a
 * start event and an end event on the current RequestMonitorData, tagged with the client's
 * service, operation and timing. New clients and subscription events are also written to the
 * monitoring store's document maps. Before each test a fresh monitored request is made current,
 * and after it monitoring is switched off and the request cleared, so settings on
 * Configuration.INSTANCE don't carry over.
 */
package coldfusion.graphql.graphqlClient;

import static coldfusion.graphql.graphqlClient.Host.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.monitor.Configuration;
import coldfusion.monitor.datastore.Client;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Closure;
import coldfusion.runtime.Struct;

import com.apollographql.apollo.api.Error;
import com.apollographql.apollo.api.Response;

import generated.books.CountdownSubscription;
import generated.books.GetBookQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MonitoringTest extends HostedTest {

    /**
     * The running test's monitored request; monitor replaces it before each test.
     */
    RequestMonitorData request;

    @BeforeAll
    static void setIds() throws Exception {
        // These instance, group and cluster ids must appear on indexed client documents.
        Configuration.INSTANCE.setIds("instance-1", "group-1", "cluster-1");
    }

    /** Monitoring turned on the way the host does it, for a monitored request. */
    @BeforeEach
    void monitor() {
        Configuration.INSTANCE.getMonitorSettings().setMonitoringEnabled(true);
        Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().setGraphqlMetricsEnabled(true);
        // The third argument marks the request as monitored; the unmonitored request made later
        // passes false.
        request = new RequestMonitorData("request-1", "/books.cfm", true);
        RequestMonitorData.setCurrent(request);
    }

    @AfterEach
    void unmonitor() {
        Configuration.INSTANCE.getMonitorSettings().setMonitoringEnabled(false);
        Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().setGraphqlMetricsEnabled(false);
        RequestMonitorData.setCurrent(null);
    }

    static Struct config(Object... more) {
        // The client and service names are set so that tags and indexed documents can be matched
        // to them.
        Struct config = struct("service_url", server.getHttpUrl(), "client_name", "books-client", "service_name", "books");
        config.putAll(struct(more));
        return config;
    }

    /** The tags of the named function's last end event; each end follows its start. */
    Map<String, Object> ended(String name) {
        Map<String, Object> tags = null;
        String phase = "start";
        // The list is copied before looping. Events of the named function must alternate start,
        // end, start, end.
        for (Map<String, Object> event : new ArrayList<>(request.getFunctionEvents())) {
            if (event.get("name").equals(name)) {
                assertEquals(phase, event.get("phase"));
                tags = (Map<String, Object>) event.get("tags");
                // phase flips on every match. Four events, start, end, start, end, leave phase at
                // start and tags taken from the last end.
                phase = phase.equals("start") ? "end" : "start";
            }
        }
        // An odd count of events means the last start has no end.
        assertEquals("start", phase, name + " was not reported as ended");
        return tags;
    }

    @Test
    void callsAreReportedWithTheirTagsAndFailures() throws Exception {
        CFGraphQLClientImpl client = (CFGraphQLClientImpl) host.service.getGraphQLClient(config("root_package_name", "generated.books"));
        client.query("GetBook", struct("id", "1")).execute();
        // The 20 ms pause and the later reading of before ensure that only the second call's times
        // can pass the start_time check.
        Thread.sleep(20);
        long before = System.currentTimeMillis();
        client.query("GetBook", struct("id", "1")).execute();

        // Both the query build and its execute are reported with the same tags.
        for (String name : List.of("GraphQL_query", "GraphQL_execute")) {
            Map<String, Object> tags = ended(name);
            assertEquals("books", tags.get("service_name"));
            assertEquals("books-client", tags.get("client"));
            assertEquals(server.getHttpUrl(), tags.get("service_url"));
            assertEquals("GetBook", tags.get("operation_name"));
            assertEquals("GraphQL_query", tags.get("operation_type"));
            assertEquals(GetBookQuery.QUERY_DOCUMENT, tags.get("query_document"));
            assertEquals(GetBookQuery.OPERATION_ID, tags.get("operation_id"));
            // Times are epoch milliseconds: the start is no earlier than before and no later than
            // the end.
            assertTrue((long) tags.get("start_time") >= before && (long) tags.get("start_time") <= (long) tags.get("end_time"), tags.toString());
        }

        // An unknown operation name fails while the query is being built, and that failure is
        // still reported as an end carrying error tags.
        assertThrows(CFGraphQLClientException.class, () -> client.query("NoSuch", struct()));
        Map<String, Object> failed = ended("GraphQL_query");
        assertEquals(true, failed.get("is_error"));
        assertEquals("CFGraphQLClientException", failed.get("ERRORTYPE"));
        assertEquals("Failure", failed.get("status_code"));
        assertTrue(((String) failed.get("statustext")).contains("NoSuch"));

        GraphQLHTTPClient raw = (GraphQLHTTPClient) host.service.getGraphQLClient(config("raw_http_client", true));
        // The raw client reports the operation name parsed from the query text, Shelf here, along
        // with status and sizes as strings.
        raw.fetchResponse("query Shelf { books(title: \"Persuasion\") { id } }");
        Map<String, Object> fetched = ended("GraphQL_fetchResponse");
        assertEquals("Shelf", fetched.get("operation_name"));
        assertEquals("books-client", fetched.get("client"));
        assertEquals("books", fetched.get("service_name"));
        assertEquals("200", fetched.get("status_code"));
        assertTrue(Integer.parseInt((String) fetched.get("request_size")) > 0);
        assertTrue(Integer.parseInt((String) fetched.get("response_size")) > 0);

        // With an unmonitored current request, and then with none at all, calls must still work
        // and must record no events.
        RequestMonitorData unmonitored = new RequestMonitorData("request-2", "/books.cfm", false);
        RequestMonitorData.setCurrent(unmonitored);
        assertEquals(false, client.query("AllBooks", List.of()).execute().get("hasErrors"));
        RequestMonitorData.setCurrent(null);
        assertEquals(false, client.query("AllBooks", List.of()).execute().get("hasErrors"));
        assertTrue(unmonitored.getFunctionEvents().isEmpty());
    }

    @Test
    void newClientsAndSubscriptionEventsAreIndexed() throws Exception {
        // These are the store's document maps for each index name; they are cleared so that only
        // documents written by this test are seen.
        Map<String, String> clients = Client.get().getDocuments("graphql_clients");
        Map<String, String> services = Client.get().getDocuments("graphql_service");
        clients.clear();
        services.clear();
        Struct subscribing = config("root_package_name", "generated.books", "websocket_url", server.getWebSocketUrl());
        CFGraphQLClientImpl client = (CFGraphQLClientImpl) host.service.getGraphQLClient(subscribing);
        // Making the client indexes one client document and one service document, carrying the ids
        // set in setIds.
        JSONObject indexed = new JSONObject(clients.values().iterator().next());
        assertEquals(List.of("instance-1", "group-1", "cluster-1"),
                List.of(indexed.get("instance_id"), indexed.get("group_id"), indexed.get("cluster_id")));
        assertEquals("books-client", indexed.get("clientName"));
        assertEquals("books", new JSONObject(services.values().iterator().next()).get("name"));

        clients.clear();
        services.clear();
        // Getting the existing client again, or making a new client with monitoring off, indexes
        // nothing.
        host.service.getGraphQLClient(subscribing);
        Configuration.INSTANCE.getMonitorSettings().setMonitoringEnabled(false);
        host.service.getGraphQLClient(config("root_package_name", "unmonitored"));
        assertTrue(clients.isEmpty() && services.isEmpty());

        Map<String, String> events = Client.get().getDocuments("graphql_subscriptions");
        events.clear();
        CountDownLatch completed = new CountDownLatch(1);
        Closure onCompleted = new Closure("onCompleted", args -> {
            completed.countDown();
            return null;
        });
        Closure none = new Closure("none", args -> null);
        // The countdown starts from 1; only onCompleted, the fourth closure, counts down the
        // latch.
        client.subscribe("Countdown", struct("from", 1)).execute(none, none, none, onCompleted, none);
        assertTrue(completed.await(10, TimeUnit.SECONDS));
        // Each event replaces the one before; onCompleted's has no operation_id of a response.
        JSONObject event = new JSONObject(events.get("1"));
        // The completion event may be written after the latch opens, so the document is re-read
        // every 20 ms, up to 100 times (about 2 seconds), until it has no operation_id.
        for (int wait = 0; wait < 100 && event.has("operation_id"); wait++) {
            Thread.sleep(20);
            event = new JSONObject(events.get("1"));
        }
        assertTrue(!event.has("operation_id"), event.toString());
        assertEquals("request-1", event.get("request_id"));
        assertEquals("Countdown", event.get("operation_name"));
        assertEquals(server.getWebSocketUrl(), event.get("websocket_url"));

        // A response with errors and no data is indexed too, and read into a CFGraphQLResponse.
        Response<?> failed = Response.builder(new CountdownSubscription(1)).errors(List.of(new Error("No countdown", List.of(), Map.of()))).build();
        // The monitoring hook is called directly with the built response and a subscription call,
        // as an onResponse event timed from 0.
        PMTUtilsForGraphQlClient.subscriptionCallbacksMonitoring(new Object[]{failed, client.subscribe("Countdown", struct("from", 1))},
                request, 0, PMTGraphQlApis.GraphQL_Subscription_onResponse);
        // The event indexed under key 1 is now flagged as an error.
        assertEquals(true, new JSONObject(events.get("1")).get("is_error"));
        CFGraphQLResponse read = new CFGraphQLResponse();
        // populateGraphQLResponse reads the same response, which has no data, and records that it
        // has errors.
        read.populateGraphQLResponse(failed);
        assertTrue(read.isHasErrors());
    }
}
