/* Stand-in for the host server's monitoring events: not the host's code, only what the bundle calls. */
package coldfusion.monitor.event;

import coldfusion.monitor.util.RequestMonitorData;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the start and end of monitored functions in the current request's monitoring data.
 */
public final class RequestMonitorEventProcessor {

    private RequestMonitorEventProcessor() {
    }

    public static void onFunctionStart(String functionName, Object owner, boolean builtIn) {
        record("start", functionName, null);
    }

    public static void onFunctionEnd(String functionName, Object owner, Map<String, Object> tags, boolean builtIn) {
        record("end", functionName, tags);
    }

    private static void record(String phase, String functionName, Map<String, Object> tags) {
        RequestMonitorData data = RequestMonitorData.getCurrent();
        if (data != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("phase", phase);
            event.put("name", functionName);
            event.put("tags", tags == null ? null : new HashMap<>(tags));
            data.getFunctionEvents().add(event);
        }
    }
}
