/*
 * Starts and stops the GraphQL client as an OSGi bundle. On start it registers a new
 * GraphQLClientServiceImpl under the GraphQLClientService interface name and keeps the
 * registration; on stop it passes that same registration and the bundle name to
 * FelixUtil.stopBundle.
 */
package coldfusion.graphql.graphqlClient;

import coldfusion.osgi.services.GraphQLClientService;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class GraphQLClientActivator implements BundleActivator
{
  private ServiceRegistration serviceRegistration;
  private final String bundleName = "graphqlclient";

  public void start(BundleContext context)
  {
    serviceRegistration = FelixUtil.startBundle(context, this.bundleName, GraphQLClientService.class.getName(), new GraphQLClientServiceImpl(), null);
  }

  public void stop(BundleContext context) throws Exception
  {
    FelixUtil.stopBundle(this.bundleName, context, serviceRegistration);
  }
}
