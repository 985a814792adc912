/* Stand-in for the host server's ordered map: not the host's code, only what the bundle calls. */
package coldfusion.util;

import java.util.LinkedHashMap;

/**
 * A map that iterates in insertion order.
 */
public class OrderedHashMap<K, V> extends LinkedHashMap<K, V> {
}
