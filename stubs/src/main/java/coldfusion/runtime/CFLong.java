/* Stand-in for the host server's long value wrapper: not the host's code, only what the bundle calls. */
package coldfusion.runtime;

import java.util.function.Supplier;

/**
 * Holds one long value; Cast._cast unwraps it through get.
 */
public class CFLong implements Supplier<Object> {

    private final long value;

    public CFLong(long value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }
}
