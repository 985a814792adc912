/*
 * Tests the client's operational controls against the shared server that HostedTest starts:
 * request batching, the normalized and HTTP caches, and the Apollo interceptor, custom scalar,
 * idle callback, subscription manager and shutdown controls. Two books are added once before all
 * tests, and their ids are kept in static fields so each test can read them without adding its
 * own. Several checks compare the server's request count before and after calls. A count that
 * stays put shows that an answer came from a cache. A count that rises by exactly one shows that
 * calls travelled together.
 */
package coldfusion.graphql.graphqlClient;

import static coldfusion.graphql.graphqlClient.Host.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.graphql.graphqlClient.custom.CFGraphQLCustomTypeAdapter;
import coldfusion.runtime.Closure;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.cache.http.HttpCachePolicy;
import com.apollographql.apollo.cache.CacheHeaders;
import com.apollographql.apollo.cache.http.ApolloHttpCache;
import com.apollographql.apollo.cache.http.DiskLruHttpCacheStore;
import com.apollographql.apollo.cache.normalized.ApolloStoreOperation;
import com.apollographql.apollo.cache.normalized.lru.EvictionPolicy;
import com.apollographql.apollo.cache.normalized.lru.LruNormalizedCacheFactory;
import com.apollographql.apollo.exception.ApolloException;
import com.apollographql.apollo.fetcher.ApolloResponseFetchers;
import com.apollographql.apollo.interceptor.ApolloInterceptor;
import com.apollographql.apollo.interceptor.ApolloInterceptorChain;
import com.apollographql.apollo.rx3.Rx3Apollo;
import com.apollographql.apollo.subscription.OnSubscriptionManagerStateChangeListener;
import com.apollographql.apollo.subscription.SubscriptionManagerState;

import generated.books.AllBooksQuery;
import generated.books.type.CustomType;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientControlsTest extends HostedTest {

    static String dune;
    static String emma;

    @BeforeAll
    static void addBooks() throws Exception {
        // published is passed as null, so no date value has to be encoded; id reads addBook.id
        // from the result's Data JSON.
        dune = id(client().mutation("AddBook", struct("title", "Dune", "published", null)).execute());
        emma = id(client().mutation("AddBook", struct("title", "Emma", "published", null)).execute());
    }

    /** Enqueues GetBook built through canBeBatched(true); its data or failure arrives on the queue. */
    static void enqueueBatched(CFGraphQLClientImpl client, String id, BlockingQueue<String> titles) {
        // canBeBatched(true) lets the client hold this call back and send it with others when
        // batching is enabled. enqueue returns at once and the callback runs later, so results are
        // handed back through the queue.
        client.query("GetBook", struct("id", id)).canBeBatched(true).build().enqueue(new ApolloCall.Callback() {
            @Override
            public void onResponse(@NotNull Response response) {
                // The response data's text carries the book's title, which the test then searches
                // for.
                titles.add(response.getData().toString());
            }

            @Override
            public void onFailure(@NotNull ApolloException e) {
                // A failure goes on the queue as text too, so poll returns and the assertion that
                // follows shows the error instead of waiting out its 10 seconds.
                titles.add(e.toString());
            }
        });
    }

    @Test
    void batchedCallsGoTogether() throws Exception {
        // With batching on, calls enqueued within the same 200 ms interval, up to 10 of them, are
        // sent together. The poller must be started for any batch to go out.
        CFGraphQLClientImpl client = client("batching_configuration", struct("enabled", true, "batch_interval_ms", 200, "max_batch_size", 10));
        client.startBatchPoller();
        BlockingQueue<String> titles = new LinkedBlockingQueue<>();
        // The count is taken before enqueueing, so exactly one more request afterwards shows that
        // both GetBook calls went in a single request.
        int requests = server.getRequestCount();
        enqueueBatched(client, dune, titles);
        enqueueBatched(client, emma, titles);
        // The two answers may arrive in either order, so they are joined and searched for each
        // title.
        String both = poll(titles) + poll(titles);
        assertTrue(both.contains("Dune") && both.contains("Emma"), both);
        assertEquals(requests + 1, server.getRequestCount());
        // The poller is stopped before the second client is made.
        client.stopBatchPoller();

        // This uses the same interval and size but with enabled set to false. Each call then goes
        // as its own request, which the count rising by two checks.
        CFGraphQLClientImpl unbatched = client("batching_configuration", struct("enabled", false, "batch_interval_ms", 200, "max_batch_size", 10));
        requests = server.getRequestCount();
        enqueueBatched(unbatched, dune, titles);
        enqueueBatched(unbatched, emma, titles);
        // Both answers are drained first, so the count is read only after both requests have
        // reached the server.
        poll(titles);
        poll(titles);
        assertEquals(requests + 2, server.getRequestCount());

        // A batching struct with an unknown key, interval rather than batch_interval_ms, is
        // refused.
        assertThrows(CFGraphQLClientException.class, () -> CFGraphQLUtils.prepareBatchConfigFromClientConfig(struct("interval", 5)));
    }

    @Test
    void cachesAnswerWithoutTheServer() throws Exception {
        // CACHE_FIRST is used with an LRU store that never evicts. The first GetBook fetches from
        // the server and fills the cache, and later ones are answered from it.
        CFGraphQLClientImpl client = client("normalized_cache", new LruNormalizedCacheFactory(EvictionPolicy.NO_EVICTION),
                "response_fetcher", ApolloResponseFetchers.CACHE_FIRST);
        assertEquals(false, client.query("GetBook", struct("id", dune)).execute().get("isCachedResponse"));
        int requests = server.getRequestCount();
        // isCachedResponse is true and the request count is unchanged, so the second answer never
        // reached the server.
        assertEquals(true, client.query("GetBook", struct("id", dune)).execute().get("isCachedResponse"));
        assertEquals(requests, server.getRequestCount());
        // Clearing without a callback takes effect before the next call, which goes to the server
        // again.
        client.clearNormalizedCache();
        assertEquals(false, client.query("GetBook", struct("id", dune)).execute().get("isCachedResponse"));
        BlockingQueue<Boolean> cleared = new LinkedBlockingQueue<>();
        // The callback form reports completion asynchronously. onFailure puts false on the queue,
        // so assertTrue fails at once instead of waiting out the poll.
        client.clearNormalizedCache(new ApolloStoreOperation.Callback<>() {
            @Override
            public void onSuccess(Boolean result) {
                cleared.add(result);
            }

            @Override
            public void onFailure(Throwable t) {
                cleared.add(false);
            }
        });
        assertTrue(poll(cleared));
        assertEquals(false, client.query("GetBook", struct("id", dune)).execute().get("isCachedResponse"));

        // The disk store lives in a fresh temp directory capped at 1 << 20 = 1,048,576 bytes, so
        // it starts with no entries.
        ApolloHttpCache httpCache = new ApolloHttpCache(new DiskLruHttpCacheStore(Files.createTempDirectory("http-cache").toFile(), 1 << 20));
        // This sets a CACHE_FIRST HTTP policy with no extra cache headers; the next line checks
        // that the client hands back the very cache instance it was given.
        CFGraphQLClientImpl httpCached = client("http_cache", httpCache, "cache_policy", HttpCachePolicy.CACHE_FIRST,
                "cache_headers", CacheHeaders.NONE);
        assertSame(httpCache, httpCached.getHttpCache());
        // The first call fills the HTTP cache. The count is taken after it, so the second
        // identical call, answered from disk, leaves the count unchanged.
        httpCached.query("GetBook", struct("id", emma)).execute();
        requests = server.getRequestCount();
        httpCached.query("GetBook", struct("id", emma)).execute();
        assertEquals(requests, server.getRequestCount());
        // Once the HTTP cache is cleared, the same query costs exactly one request again.
        httpCached.clearHttpCache();
        httpCached.query("GetBook", struct("id", emma)).execute();
        assertEquals(requests + 1, server.getRequestCount());
    }

    @Test
    void clientControlsReachApollo() throws Exception {
        BlockingQueue<String> intercepted = new LinkedBlockingQueue<>();
        // The interceptor records each operation's name and passes the request on unchanged, so
        // the call still completes.
        ApolloInterceptor interceptor = new ApolloInterceptor() {
            @Override
            public void interceptAsync(@NotNull InterceptorRequest request, @NotNull ApolloInterceptorChain chain,
                                       @NotNull Executor dispatcher, @NotNull CallBack callBack) {
                intercepted.add(request.operation.name().name());
                // Without proceedAsync the chain would stop here, and neither the callback nor the
                // idle callback would ever run.
                chain.proceedAsync(request, dispatcher, callBack);
            }

            @Override
            public void dispose() {
            }
        };
        // A single config sets an application interceptor, a WebSocket URL and a date custom
        // scalar, and each of these is then read back from the client.
        CFGraphQLClientImpl client = client("interceptor", interceptor, "websocket_url", server.getWebSocketUrl(),
                "custom_types", struct("date", CustomScalarTest.DATE_FUNCTIONS));
        assertEquals(List.of(interceptor), client.getApplicationInterceptors());
        assertEquals(server.getHttpUrl(), client.getServerUrl().toString());
        // The date scalar maps to a CFGraphQLCustomTypeAdapter built from DATE_FUNCTIONS.
        assertInstanceOf(CFGraphQLCustomTypeAdapter.class, client.getScalarTypeAdapters().adapterFor(CustomType.DATE));

        // No calls are in flight yet. The idle callback registered next fires once the enqueued
        // AllBooks call finishes and the count drops back to zero.
        assertEquals(0, client.activeCallsCount());
        BlockingQueue<Boolean> idle = new LinkedBlockingQueue<>();
        client.idleCallback(() -> idle.add(true));
        // A fresh request context is made current on this thread before the closure-based enqueue,
        // as the host does for each request.
        Host.beginRequest();
        // List.of() gives no variables; the onResponse closure ignores the result, and no
        // onFailure closure is passed.
        client.query("AllBooks", List.of()).enqueue(new Closure("onResponse", args -> null), null);
        assertTrue(poll(idle));
        assertEquals("AllBooks", poll(intercepted));

        BlockingQueue<SubscriptionManagerState> states = new LinkedBlockingQueue<>();
        // The listener records only the state moved to, so the queue holds the manager's states in
        // the order they were reached.
        OnSubscriptionManagerStateChangeListener listener = (from, to) -> states.add(to);
        client.addOnSubscriptionManagerStateChangeListener(listener);
        client.disableSubscriptions();
        // States are drained until STOPPED appears, whatever came before it.
        while (poll(states) != SubscriptionManagerState.STOPPED) {
            // STOPPING comes first
        }
        assertEquals(SubscriptionManagerState.STOPPED, client.getSubscriptionManagerState());
        client.enableSubscriptions();
        assertEquals(SubscriptionManagerState.DISCONNECTED, poll(states));
        // Once the listener is removed, disabling again must add nothing to the queue; the 300 ms
        // sleep gives any stray notification time to arrive.
        client.removeOnSubscriptionManagerStateChangeListener(listener);
        client.disableSubscriptions();
        Thread.sleep(300);
        assertTrue(states.isEmpty(), states.toString());

        // The builder from newBuilder yields a client that queries the same server with the
        // generated AllBooksQuery. The result is read through Rx3 by blocking on the first
        // response.
        AllBooksQuery.Data books = Rx3Apollo.from(client.newBuilder().build().query(new AllBooksQuery())).blockingFirst().getData();
        assertFalse(books.books().isEmpty());

        // serverOk turns false once shutDown has run.
        assertTrue(client.serverOk());
        client.shutDown();
        assertFalse(client.serverOk());
    }
}
