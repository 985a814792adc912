/* Stand-in for the host server's config key map: not the host's code, only what the bundle calls. */
package coldfusion.cloud.util;

import java.util.HashMap;

/**
 * The setters of one kind of config object, by lower-case key.
 */
public class ConsumerMap<T> extends HashMap<String, ConsumerValidator<T>> {
}
