/* Stand-in for the host server's JSON converter: not the host's code, only what the bundle calls. */
package coldfusion.monitor.datastore;

import java.util.Map;

import org.json.JSONObject;

/**
 * Converts maps and beans to JSON and beans to maps, through org.json.
 */
public final class JSONConverter {

    private JSONConverter() {
    }

    /**
     * The bean's properties, read through its getters.
     */
    public static Map<String, Object> toMap(Object bean) {
        return new JSONObject(bean).toMap();
    }

    public static String toJson(Object value) {
        return (value instanceof Map ? new JSONObject((Map<?, ?>) value) : new JSONObject(value)).toString();
    }
}
