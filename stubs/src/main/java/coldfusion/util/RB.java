/* Stand-in for the host server's message lookup: not the host's code, only what the bundle calls. */
package coldfusion.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads messages from the RB.properties file in a class's package.
 */
public final class RB {

    private RB() {
    }

    /**
     * The message for the key, or the key itself where the file has none.
     */
    public static String getString(Class<?> owner, String key) {
        try {
            return ResourceBundle.getBundle(owner.getPackageName() + ".RB", Locale.ROOT, owner.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * The message with the argument in place of {0}.
     */
    public static String getString(Class<?> owner, String key, String arg) {
        return getString(owner, key).replace("{0}", String.valueOf(arg));
    }
}
