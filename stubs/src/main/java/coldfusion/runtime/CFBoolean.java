/* Stand-in for the host server's boolean value wrapper: not the host's code, only what the bundle calls. */
package coldfusion.runtime;

import java.util.function.Supplier;

/**
 * Holds one boolean value; Cast._cast unwraps it through get.
 */
public class CFBoolean implements Supplier<Object> {

    private final boolean value;

    public CFBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }
}
