/* Stand-in for the host server's monitoring settings: not the host's code, only what the bundle calls. */
package coldfusion.monitor;

/**
 * The host's monitoring settings and the ids of this server instance. Monitoring is off until
 * the host turns it on.
 */
public class Configuration {

    public static final Configuration INSTANCE = new Configuration();

    private final MonitorSettings monitorSettings = new MonitorSettings();
    private String instanceId;
    private String groupId;
    private String clusterId;

    public MonitorSettings getMonitorSettings() {
        return monitorSettings;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setIds(String instanceId, String groupId, String clusterId) {
        this.instanceId = instanceId;
        this.groupId = groupId;
        this.clusterId = clusterId;
    }

    public static class MonitorSettings {

        private volatile boolean monitoringEnabled;
        private final AdvancedMonitoring advancedMonitoring = new AdvancedMonitoring();

        public boolean isMonitoringEnabled() {
            return monitoringEnabled;
        }

        public void setMonitoringEnabled(boolean monitoringEnabled) {
            this.monitoringEnabled = monitoringEnabled;
        }

        public AdvancedMonitoring getAdvancedMonitoring() {
            return advancedMonitoring;
        }
    }

    public static class AdvancedMonitoring {

        private volatile boolean graphqlMetricsEnabled;

        public boolean isGraphqlMetricsEnabled() {
            return graphqlMetricsEnabled;
        }

        public void setGraphqlMetricsEnabled(boolean graphqlMetricsEnabled) {
            this.graphqlMetricsEnabled = graphqlMetricsEnabled;
        }
    }
}
