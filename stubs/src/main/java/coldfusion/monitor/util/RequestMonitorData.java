/* Stand-in for the host server's per-request monitoring data: not the host's code, only what the bundle calls. */
package coldfusion.monitor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the host monitors of the request a thread is serving, and the function events reported in
 * it. The host makes one current for each monitored request.
 */
public class RequestMonitorData {

    private static final ThreadLocal<RequestMonitorData> CURRENT = new ThreadLocal<>();

    private final String requestId;
    private final String templatePath;
    private final boolean doMonitor;
    private final List<Map<String, Object>> functionEvents = Collections.synchronizedList(new ArrayList<>());

    public RequestMonitorData(String requestId, String templatePath, boolean doMonitor) {
        this.requestId = requestId;
        this.templatePath = templatePath;
        this.doMonitor = doMonitor;
    }

    public static RequestMonitorData getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(RequestMonitorData data) {
        CURRENT.set(data);
    }

    public boolean doMonitor() {
        return doMonitor;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public List<Map<String, Object>> getFunctionEvents() {
        return functionEvents;
    }
}
