/* Stand-in for the host server's config value casts: not the host's code, only what the bundle calls. */
package coldfusion.cloud.util;

import coldfusion.runtime.Cast;

import java.util.Map;

/**
 * Casts config values to the types of the setters they feed.
 */
public enum FieldTypecastUtil {
    INSTANCE;

    public String getStringProperty(Object value) {
        return (String) Cast._cast(value, String.class);
    }

    public Map getMapProperty(Object value) {
        return (Map) value;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getStringObjectMapProperty(Object value) {
        return (Map<String, Object>) value;
    }

    public boolean getBooleanProperty(Object value) {
        return Cast._boolean(value);
    }

    public long getLongProperty(Object value) {
        return Cast._long(value);
    }

    public int getIntegerProperty(Object value) {
        return Cast._int(value);
    }
}
