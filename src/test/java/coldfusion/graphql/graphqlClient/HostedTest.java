package coldfusion.graphql.graphqlClient;

import graphqlstub.StubGraphQLServer;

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
}
