package coldfusion.graphql.graphqlClient;

import static coldfusion.graphql.graphqlClient.Host.struct;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Struct;

import graphqlstub.StubGraphQLServer;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Tests against a GraphQL server stand-in, with the bundle started as the host starts it.
 */
abstract class HostedTest {

    static StubGraphQLServer server;
    static Host host;

    @BeforeAll
    static void startServerAndHost() throws Exception {
        server = new StubGraphQLServer(0, 0);
        host = new Host();
    }

    @AfterAll
    static void stopServerAndHost() throws Exception {
        host.close();
        server.close();
    }

    /**
     * A client of the server stand-in with the generated operation classes, and the config keys
     * and values given.
     */
    static CFGraphQLClientImpl client(Object... keysAndValues) {
        Struct config = struct("service_url", server.getHttpUrl(), "root_package_name", "generated.books");
        config.putAll(struct(keysAndValues));
        return (CFGraphQLClientImpl) host.service.getGraphQLClient(config);
    }

    /**
     * The next item a closure put in the queue, failing when none arrives within 10 seconds.
     */
    static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
        T next = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(next, "nothing arrived");
        return next;
    }

    /**
     * The server's data from a result map's Data JSON.
     */
    static JSONObject data(Map result) {
        return new JSONObject((String) result.get(CFGraphQLConstants.DATA)).getJSONObject("data");
    }

    /**
     * A closure ran in its handler's copy of the request's context, not in the request's own.
     */
    static void ranInACopy(Object context) {
        assertNotNull(context);
        assertNotSame(FusionContext.getCurrent(), context);
    }

    /**
     * The id of the book an AddBook result holds.
     */
    static String id(Map added) {
        return data(added).getJSONObject("addBook").getString("id");
    }
}
