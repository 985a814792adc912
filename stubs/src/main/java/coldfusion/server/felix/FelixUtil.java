/* Stand-in for the host server's OSGi helper: not the host's code, only what the bundle calls. */
package coldfusion.server.felix;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers and unregisters the services of the host's bundles.
 */
public final class FelixUtil {

    private static volatile BundleContext bundleContext;

    private FelixUtil() {
    }

    public static ServiceRegistration<?> startBundle(BundleContext context, String bundleName, String serviceName,
                                                     Object service, Dictionary<String, ?> properties) {
        bundleContext = context;
        return context.registerService(serviceName, service, properties);
    }

    public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration<?> registration) {
        registration.unregister();
    }

    /**
     * The context the bundles' services were last registered with, where the host looks them up.
     */
    public static BundleContext getBundleContext() {
        return bundleContext;
    }
}
