/* Stand-in for the host server's monitoring datastore client: not the host's code, only what the bundle calls. */
package coldfusion.monitor.datastore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the JSON documents of each index in memory, by document id; a document indexed again
 * under the same id replaces the earlier one.
 */
public class Client {

    private static final Client INSTANCE = new Client();

    private final Map<String, Map<String, String>> indices = new ConcurrentHashMap<>();

    public static Client get() {
        return INSTANCE;
    }

    public void indexDocument(String json, String index, Object id) {
        getDocuments(index).put(String.valueOf(id), json);
    }

    public Map<String, String> getDocuments(String index) {
        return indices.computeIfAbsent(index, name -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }
}
