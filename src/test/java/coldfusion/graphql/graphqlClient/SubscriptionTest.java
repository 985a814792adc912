/*
 * Checks subscriptions made over the stub server's WebSocket: each event, completion, connection
 * and termination reaches the matching closure, which runs in its own copy of the request context.
 * The calls queue records every closure call in order, so each test polls it to follow the
 * sequence of events. The Countdown subscription sends a countdown from the given number, and
 * onCompleted follows after zero. Other tests cover the five-closure form when the server closes,
 * and cancel, clone and cache policy on running subscriptions.
 */
package coldfusion.graphql.graphqlClient;

import static coldfusion.graphql.graphqlClient.Host.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Closure;

import com.apollographql.apollo.ApolloSubscriptionCall;
import com.apollographql.apollo.api.Response;

import generated.books.CountdownSubscription;
import graphqlstub.StubGraphQLServer;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class SubscriptionTest extends HostedTest {

    /** Each closure call as its name, its first argument and the request context it ran in. */
    final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

    Closure closure(String name) {
        return new Closure(name, args -> calls.add(new Object[]{name, args[0], FusionContext.getCurrent()}));
    }

    @Test
    void eventsReachTheClosuresUntilCompleted() throws Exception {
        // The heartbeat timeout and unit are nested inside subscription_connection_timeout in this
        // config.
        GraphQLSubscriptionCallImpl call = client("websocket_url", server.getWebSocketUrl(), "subscription_connection_timeout",
                struct("subscription_heartbeat_timeout", 5, "subscription_heartbeat_timeunit", "seconds")).subscribe("Countdown", struct("from", 3));
        call.execute(closure("onResponse"), closure("onFailure"), closure("onCompleted"));
        // The countdown from 3 yields four events, 3, 2, 1 and 0, in order, before onCompleted.
        for (int expected = 3; expected >= 0; expected--) {
            Object[] response = poll(calls);
            assertEquals("onResponse", response[0]);
            ranInACopy(response[2]);
            // Reads the raw Apollo response through CFGraphQLResponse to check its data, operation
            // name, document and variables.
            CFGraphQLResponse read = new CFGraphQLResponse();
            read.populateGraphQLResponse((Response) response[1]);
            assertEquals("Data{countdown=" + expected + "}", read.getData());
            assertEquals("Countdown", read.getOperationName());
            assertEquals(CountdownSubscription.QUERY_DOCUMENT, read.getQueryDocument());
            assertEquals(Map.of("from", 3), read.getVariables());
        }
        assertEquals("onCompleted", poll(calls)[0]);

        // An unknown subscription name throws when the call is created.
        assertThrows(CFGraphQLClientException.class, () -> client("websocket_url", server.getWebSocketUrl()).subscribe("NoSuch", struct()));
    }

    @Test
    void fiveClosureFormReportsConnectionAndTermination() throws Exception {
        // A server of its own, so closing it ends only this test's subscription.
        try (StubGraphQLServer closing = new StubGraphQLServer(0, 0)) {
            CFGraphQLClientImpl client = (CFGraphQLClientImpl) host.service.getGraphQLClient(struct("service_url", closing.getHttpUrl(),
                    "root_package_name", "generated.books", "subscription_configuration", struct("websocket_url", closing.getWebSocketUrl(),
                            "subscription_heartbeat_timeout", 5, "subscription_heartbeat_timeunit", "seconds")));
            // The five-closure form adds onConnected before the responses and onTerminated when
            // the connection is lost.
            client.subscribe("Countdown", struct("from", 100)).execute(closure("onConnected"), closure("onResponse"),
                    closure("onFailure"), closure("onCompleted"), closure("onTerminated"));
            Object[] connected = poll(calls);
            assertEquals("onConnected", connected[0]);
            ranInACopy(connected[2]);
            assertEquals("onResponse", poll(calls)[0]);
            // Closing the server mid-countdown should end in onTerminated once the responses
            // already queued have been drained.
            closing.close();
            Object[] call;
            do {
                call = poll(calls);
            } while (call[0].equals("onResponse"));
            assertEquals("onTerminated", call[0]);
        }
    }

    @Test
    void cancelCloneAndCachePolicy() throws Exception {
        GraphQLSubscriptionCallImpl call = client("websocket_url", server.getWebSocketUrl()).subscribe("Countdown", struct("from", 100));
        call.execute(closure("onResponse"), closure("onFailure"), closure("onCompleted"));
        assertEquals("onResponse", poll(calls)[0]);
        call.cancel();
        assertTrue(call.isCanceled());
        // Waits, clears whatever was still arriving, then waits again, so that an empty queue
        // shows that events have stopped after cancel.
        Thread.sleep(500);
        calls.clear();
        Thread.sleep(500);
        assertNull(calls.poll());

        // The clone of a canceled call is not canceled and starts the countdown again from 100.
        GraphQLSubscriptionCallImpl copy = call.clone();
        assertFalse(copy.isCanceled());
        copy.execute(closure("onResponse"), closure("onFailure"), closure("onCompleted"));
        assertEquals("Data{countdown=100}", ((Response) poll(calls)[1]).getData().toString());
        copy.cancel();
        // Apollo stops a subscription by its operation, which clones share, so the stop must be
        // done before the next clone starts.
        Thread.sleep(500);

        // cachePolicy returns a new call that keeps the operation name.
        GraphQLSubscriptionCallImpl cached = call.clone().cachePolicy(ApolloSubscriptionCall.CachePolicy.NO_CACHE);
        assertNotSame(call, cached);
        assertEquals("Countdown", cached.getOperationName());
        calls.clear();
        cached.execute(closure("onResponse"), closure("onFailure"), closure("onCompleted"));
        assertEquals("Data{countdown=100}", ((Response) poll(calls)[1]).getData().toString());
        cached.cancel();
    }
}
