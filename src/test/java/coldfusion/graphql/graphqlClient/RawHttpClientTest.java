/*
 * Checks the client that the host builds when raw_http_client is set. That client posts GraphQL
 * text, given inline or as a path to a file, with the configured headers, and returns the reply as
 * a map. Besides the data, the map holds the HTTP status and message, send and receive times,
 * request and response sizes, the query document, the service URL and the variables as JSON. HTTP
 * errors and connection failures come back in that map and do not throw, but a null or empty query
 * does throw.
 */
package coldfusion.graphql.graphqlClient;

import static coldfusion.graphql.graphqlClient.Host.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RawHttpClientTest extends HostedTest {

    /**
     * Query text used both inline and as the content of a .graphql file.
     */
    static final String GET_BOOK = "query GetBook($id: ID!) { book(id: $id) { title } }";

    static GraphQLHTTPClient client(String serviceUrl) {
        return (GraphQLHTTPClient) host.service.getGraphQLClient(struct("service_url", serviceUrl, "raw_http_client", true,
                "headers", struct("X-Token", "raw")));
    }

    @Test
    void fetchResponsePostsQueryTextOrFileWithTheHeaders() throws Exception {
        GraphQLHTTPClient client = client(server.getHttpUrl());
        // A query given without variables also works.
        String id = id(client.fetchResponse("mutation { addBook(title: \"Dune\") { id } }"));

        Map got = client.fetchResponse(GET_BOOK, struct("id", id));
        assertEquals("Dune", data(got).getJSONObject("book").getString("title"));
        assertEquals(200, got.get("Response_code"));
        assertEquals("OK", got.get("Message"));
        // The times are epoch milliseconds as longs, so sending must not come after receiving.
        assertTrue((long) got.get("SentRequestAtMillis") <= (long) got.get("ReceivedResponseAtMillis"));
        assertTrue((int) got.get("RequestSize (Bytes)") > 0);
        // ResponseSize equals the length of the Data string.
        assertEquals(((String) got.get("Data")).length(), got.get("ResponseSize (Bytes)"));
        assertEquals(GET_BOOK, got.get("QueryDocument"));
        assertEquals(server.getHttpUrl(), got.get("service_url"));
        // Unlike the typed client, the raw client reports the variables as a JSON string.
        assertEquals(new JSONObject().put("id", id).toString(), got.get("variables"));

        // A path to a file is accepted in place of query text, and the file's content is posted.
        Path file = Files.createTempDirectory("queries").resolve("GetBook.graphql");
        Files.writeString(file, GET_BOOK);
        assertEquals("Dune", data(client.fetchResponse(file.toString(), struct("id", id))).getJSONObject("book").getString("title"));

        assertEquals("raw", data(client.fetchResponse("{ header(name: \"X-Token\") }")).getString("header"));
    }

    @Test
    void failuresAreAnsweredInTheMap() throws Exception {
        // A path the server does not serve gives a 404 response, with the body text as Data.
        Map notFound = client(server.getHttpUrl().replace("/graphql", "/other")).fetchResponse("{ books { id } }");
        assertEquals(404, notFound.get("Response_code"));
        assertEquals("Not Found", notFound.get("Data"));

        int closedPort = Host.closedPort();
        // When nothing answers, there is no Response_code, and Data holds the failure message,
        // which names the port.
        Map unreachable = client("http://localhost:" + closedPort + "/graphql").fetchResponse("{ books { id } }");
        assertFalse(unreachable.containsKey("Response_code"));
        assertTrue(((String) unreachable.get("Data")).contains(String.valueOf(closedPort)), (String) unreachable.get("Data"));

        GraphQLHTTPClient client = client(server.getHttpUrl());
        assertThrows(CFGraphQLClientException.class, () -> client.fetchResponse(null));
        assertThrows(CFGraphQLClientException.class, () -> client.fetchResponse(""));
    }
}
