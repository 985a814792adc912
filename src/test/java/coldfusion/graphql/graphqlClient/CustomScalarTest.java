/*
 * Tests that a custom scalar's encode and decode closures run on the values sent and received, for
 * both execute and enqueue, and that unknown type names are refused. DATE_FUNCTIONS swaps dashes
 * for slashes on the way out and back on the way in, so a value's separator shows which function
 * touched it last. decoded records every value that decode received.
 */
package coldfusion.graphql.graphqlClient;

import static coldfusion.graphql.graphqlClient.Host.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.graphql.graphqlClient.custom.CFGraphQLCustomScalar;
import coldfusion.runtime.Closure;

import com.apollographql.apollo.api.ScalarType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class CustomScalarTest extends HostedTest {

    /**
     * A CopyOnWriteArrayList lets decode add to it from a client thread while the test reads it.
     */
    static final List<Object> decoded = new CopyOnWriteArrayList<>();

    /** Dates go to the server written with slashes and come back with dashes. */
    static final Map<String, Object> DATE_FUNCTIONS = struct(
            "encode", new Closure("encode", args -> ((CFGraphQLCustomScalar) args[0]).getValue().toString().replace('-', '/')),
            "decode", new Closure("decode", args -> {
                decoded.add(args[0]);
                return args[0].toString().replace('/', '-');
            }));

    static CFGraphQLClientImpl client(Map<String, Object> customTypes) {
        // The request context is made current first, as in a host request, and then a client is
        // built with only custom_types added.
        Host.beginRequest();
        return HostedTest.client("custom_types", customTypes);
    }

    @Test
    void hostFunctionsEncodeVariablesAndDecodeResults() throws Exception {
        CFGraphQLClientImpl client = client(struct("date", DATE_FUNCTIONS));
        // The date is wrapped with createCustomScalar, so encode sends it as 2024/05/01.
        Map added = client.mutation("AddBook", struct("title", "Dune", "published", client.createCustomScalar("date", "2024-05-01"))).execute();
        String id = id(added);
        // The list is cleared so the next check sees only the decode of GetBook's answer.
        decoded.clear();

        Map got = client.query("GetBook", struct("id", id)).execute();
        // The server stored the slashed form, so decode receives exactly that one value.
        assertEquals(List.of("2024/05/01"), decoded);
        // Apollo writes Data through the adapter's encode, so the decoded date is encoded again.
        assertEquals("2024/05/01", published(got));

        BlockingQueue<Map> responses = new LinkedBlockingQueue<>();
        // enqueue hands its result to the onResponse closure, and the queue carries it back to the
        // test thread.
        client.query("GetBook", struct("id", id)).enqueue(new Closure("onResponse", args -> responses.add((Map) args[0])), null);
        assertEquals("2024/05/01", published(poll(responses)));

        // custom_types may come before root_package_name.
        CFGraphQLClientImpl typesFirst = (CFGraphQLClientImpl) host.service.getGraphQLClient(struct("custom_types", struct("date", DATE_FUNCTIONS),
                "service_url", server.getHttpUrl(), "root_package_name", "generated.books", "client_name", "types-first"));
        // The wrapper holds the value as given, with dashes, until it is encoded.
        assertEquals("2024-05-01", ((CFGraphQLCustomScalar) typesFirst.createCustomScalar("date", "2024-05-01")).getValue());
    }

    static String published(Map result) {
        return data(result).getJSONObject("book").getString("published");
    }

    @Test
    void unknownTypeNamesAreRefusedAndScalarTypesAreListed() {
        CFGraphQLClientImpl client = client(struct("date", DATE_FUNCTIONS));
        // colour has no matching custom type, and it is refused both when a value is wrapped and
        // when a client is configured.
        assertThrows(IllegalArgumentException.class, () -> client.createCustomScalar("colour", "red"));
        assertThrows(IllegalArgumentException.class, () -> client(struct("colour", DATE_FUNCTIONS)));

        // getScalarTypes keeps the struct's order: Money, given second, is at index 1 together
        // with its class name.
        List<ScalarType> types = CFGraphQLUtils.getScalarTypes(struct("Date", "java.lang.String", "Money", "java.math.BigDecimal"));
        assertEquals(2, types.size());
        assertEquals("Money", types.get(1).typeName());
        assertEquals("java.math.BigDecimal", types.get(1).className());
    }
}
