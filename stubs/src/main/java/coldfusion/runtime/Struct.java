/* Stand-in for the host server's struct: not the host's code, only what the bundle calls. */
package coldfusion.runtime;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map whose keys match whatever their case and that iterates in insertion order. A key keeps the
 * spelling it was first put with.
 */
public class Struct extends LinkedHashMap<String, Object> {

    private Map<String, String> storedKeys = new HashMap<>();

    private Object stored(Object key) {
        return key == null ? null : storedKeys.getOrDefault(key.toString().toLowerCase(), key.toString());
    }

    @Override
    public Object put(String key, Object value) {
        String storedKey = (String) stored(key);
        storedKeys.put(key.toLowerCase(), storedKey);
        return super.put(storedKey, value);
    }

    @Override
    public void putAll(Map<? extends String, ?> values) {
        values.forEach(this::put);
    }

    @Override
    public Object get(Object key) {
        return super.get(stored(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(stored(key));
    }

    @Override
    public Object clone() {
        Struct copy = (Struct) super.clone();
        copy.storedKeys = new HashMap<>(storedKeys);
        return copy;
    }
}
