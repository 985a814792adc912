/*
 * Checks the typed GraphQL client that the host service builds against the test server. Mutations
 * add books, queries read them back, and the tests check the response maps for data, errors and
 * the operation's name, id, document and variables. All the tests share one client, built once
 * before any of them run with a configured header, so books added by one test are visible to the
 * others. Other tests check that bad operations and variables throw, that enqueue delivers results
 * to closures on the host's executor, that a schema can be downloaded and read back, and the call
 * helpers, clone and cancel.
 */
package coldfusion.graphql.graphqlClient;

import static coldfusion.graphql.graphqlClient.Host.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.Closure;

import generated.books.GetBookQuery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueryTest extends HostedTest {

    /**
     * Shared by every test in the class, so book counts seen here can include books that other
     * tests added.
     */
    static CFGraphQLClientImpl client;

    @BeforeAll
    static void makeClient() throws Exception {
        // The header set here is what configHeadersGoWithEveryRequest reads back through the
        // Header query.
        client = client("headers", struct("X-Token", "secret"));
    }

    static String addBook(String title) {
        // Passes published explicitly as null rather than leaving it out.
        return id(client.mutation("AddBook", struct("title", title, "published", null)).execute());
    }

    @Test
    void mutationThenQueriesReturnTheBooks() {
        Map added = client.mutation("AddBook", struct("title", "Dune", "published", null)).execute();
        assertEquals("AddBook", added.get("Operation"));
        String id = id(added);
        addBook("Emma");

        // Besides data and hasErrors, the response map carries the operation's name, generated id
        // and query document, and the variables as a plain map that compares equal to Map.of.
        Map got = client.query("GetBook", struct("id", id)).execute();
        assertEquals(false, got.get("hasErrors"));
        assertEquals("Dune", data(got).getJSONObject("book").getString("title"));
        assertEquals("GetBook", got.get("Operation"));
        assertEquals(GetBookQuery.OPERATION_ID, got.get("OperationId"));
        assertEquals(GetBookQuery.QUERY_DOCUMENT, got.get("QueryDocument"));
        assertEquals(Map.of("id", id), got.get("variables"));

        // Only this test adds Emma, so the title filter must match exactly one book.
        assertEquals(1, data(client.query("Books", struct("title", "Emma")).execute()).getJSONArray("books").length());
        // AllBooks takes an empty list as its variables; other tests may add books too, so only a
        // lower bound of two is checked.
        assertTrue(data(client.query("AllBooks", new ArrayList<>()).execute()).getJSONArray("books").length() >= 2);

        // A server-side GraphQL error does not throw from execute: it comes back as hasErrors
        // true, with the server's message in Error.
        Map missing = client.query("GetBook", struct("id", "99")).execute();
        assertEquals(true, missing.get("hasErrors"));
        assertTrue(((String) missing.get("Error")).contains("No book with id 99"), (String) missing.get("Error"));
    }

    @Test
    void badOperationsAndVariablesAreRefused() {
        // Each case throws when the call is created: an unknown query, an undeclared extra
        // variable, a number where the title is expected, variables given as a string or a
        // non-empty list, and an unknown mutation.
        assertThrows(CFGraphQLClientException.class, () -> client.query("NoSuch", struct()));
        assertThrows(CFGraphQLClientException.class, () -> client.query("GetBook", struct("id", "1", "extra", "2")));
        assertThrows(CFGraphQLClientException.class, () -> client.query("Books", struct("title", 5)));
        assertThrows(CFGraphQLClientException.class, () -> client.query("AllBooks", "none"));
        assertThrows(CFGraphQLClientException.class, () -> client.query("AllBooks", List.of("x")));
        assertThrows(CFGraphQLClientException.class, () -> client.mutation("NoSuch", struct()));

        // serializeStruct replaces CFInteger values with plain integers at every depth, inside
        // nested structs and lists.
        Map<String, Object> plain = CFGraphQLUtils.serializeStruct(struct("count", new CFInteger(3),
                "nested", struct("size", new CFInteger(4)), "list", List.of(new CFInteger(5))));
        assertEquals(Map.of("count", 3, "nested", Map.of("size", 4), "list", List.of(5)), plain);
    }

    @Test
    void enqueueRunsTheClosuresOnTheHostExecutor() throws Exception {
        BlockingQueue<Object[]> responses = new LinkedBlockingQueue<>();
        BlockingQueue<Object[]> failures = new LinkedBlockingQueue<>();
        // Records the response map, the call it belongs to, the running thread's name and the
        // request context current inside the closure.
        Closure onResponse = new Closure("onResponse", args -> responses.add(new Object[]{args[0], args[1], Thread.currentThread().getName(), FusionContext.getCurrent()}));
        Closure onFailure = new Closure("onFailure", args -> failures.add(args));

        GraphQLCallImpl call = client.query("AllBooks", new ArrayList<>());
        call.enqueue(onResponse, onFailure);
        Object[] response = poll(responses);
        assertEquals(false, ((Map) response[0]).get("hasErrors"));
        assertEquals(call, response[1]);
        // The closure must run on the host's async executor thread, not on the test thread.
        assertEquals("host-async", response[2]);
        ranInACopy(response[3]);

        // A second client aimed at a closed port, so every request fails to connect.
        CFGraphQLClientImpl unreachable = (CFGraphQLClientImpl) host.service.getGraphQLClient(struct(
                "service_url", "http://localhost:" + Host.closedPort() + "/graphql", "root_package_name", "generated.books"));
        // With an onFailure closure, the connection failure goes to it as a map with hasErrors
        // true.
        unreachable.query("AllBooks", new ArrayList<>()).enqueue(onResponse, onFailure);
        assertEquals(true, ((Map) poll(failures)[0]).get("hasErrors"));
        // With a null onFailure, the same failure reaches onResponse instead, with hasErrors true
        // and an Error entry, while execute on the same kind of call throws.
        unreachable.query("AllBooks", new ArrayList<>()).enqueue(onResponse, null);
        Map failed = (Map) poll(responses)[0];
        assertEquals(true, failed.get("hasErrors"));
        assertTrue(failed.containsKey("Error"));
        assertThrows(CFGraphQLClientException.class, () -> unreachable.query("AllBooks", new ArrayList<>()).execute());
    }

    @Test
    void configHeadersGoWithEveryRequest() {
        // The Header query echoes back the named request header, which shows that the header from
        // the client config was sent.
        assertEquals("secret", data(client.query("Header", struct("name", "X-Token")).execute()).getString("header"));
    }

    @Test
    void downloadedSchemaIsReadBack() throws Exception {
        Path schema = Files.createTempDirectory("schema").resolve("schema.json");
        // downloadSchema writes the introspection result to the file, and getSchema returns its
        // text, which parses to data.__schema.types.
        client.downloadSchema(server.getHttpUrl(), schema.toString());
        JSONArray types = new JSONObject(client.getSchema(schema.toString())).getJSONObject("data").getJSONObject("__schema").getJSONArray("types");
        assertTrue(types.toList().stream().anyMatch(type -> "Book".equals(((Map) type).get("name"))));

        // A missing schema file and a URL that serves no schema both throw instead of returning.
        assertThrows(CFGraphQLClientException.class, () -> client.getSchema(schema + ".missing"));
        assertThrows(CFGraphQLClientException.class, () -> client.downloadSchema(server.getHttpUrl() + "/none", schema.toString()));
    }

    @Test
    void callHelpersDescribeAndControlTheCall() {
        String id = addBook("Ulysses");
        GraphQLCallImpl call = client.query("GetBook", struct("id", id));
        assertEquals(Map.of("id", id), call.variables());
        // fields lists the variable names in the call's variables.
        assertEquals(List.of("id"), call.fields());
        assertEquals(new JSONObject().put("id", id).toString(), new JSONObject(call.marshalVariablesJson()).toString());
        assertEquals(GetBookQuery.QUERY_DOCUMENT, call.rawOperation());
        assertEquals("GetBook", call.opName());
        // Rebuilding through toBuilder keeps the generated operation class.
        assertInstanceOf(GetBookQuery.class, call.toBuilder().build().operation());

        // The clone runs on its own, and cancelling the original afterwards leaves the clone
        // uncanceled.
        GraphQLCallImpl copy = call.clone();
        assertEquals("Ulysses", data(copy.execute()).getJSONObject("book").getString("title"));
        call.cancel();
        assertTrue(call.isCanceled());
        assertFalse(copy.isCanceled());
        assertThrows(CFGraphQLClientException.class,
                () -> client.mutation("AddBook", struct("title", "X", "published", null)).canBeBatched(true));
    }
}
