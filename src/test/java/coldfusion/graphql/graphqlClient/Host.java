package coldfusion.graphql.graphqlClient;

import coldfusion.filter.FusionContext;
import coldfusion.osgi.services.GraphQLClientService;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Does the host's part for the tests: an embedded Felix framework, GraphQLClientActivator.start
 * with its BundleContext, the GraphQLClientService from the registry, and a request context.
 */
final class Host implements AutoCloseable {

    final Felix felix;
    final GraphQLClientActivator activator = new GraphQLClientActivator();
    final GraphQLClientService service;

    Host() throws Exception {
        felix = new Felix(Map.of(
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
        BundleContext context = felix.getBundleContext();
        activator.start(context);
        service = (GraphQLClientService) context.getService(context.getServiceReference(GraphQLClientService.class.getName()));
        beginRequest();
    }

    /**
     * Makes a request context current on this thread, as the host does for each request.
     */
    static void beginRequest() {
        NeoPageContext pageContext = new NeoPageContext();
        pageContext.setPage(new CFPage());
        FusionContext context = new FusionContext();
        context.pageContext = pageContext;
        FusionContext.setCurrent(context);
    }

    /**
     * A local port where nothing listens.
     */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Struct struct(Object... keysAndValues) {
        Struct struct = new Struct();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            struct.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return struct;
    }

    @Override
    public void close() throws Exception {
        activator.stop(felix.getBundleContext());
        felix.stop();
        felix.waitForStop(10000);
    }
}
