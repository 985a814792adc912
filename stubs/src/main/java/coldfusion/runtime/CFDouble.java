/* Stand-in for the host server's double value wrapper: not the host's code, only what the bundle calls. */
package coldfusion.runtime;

import java.util.function.Supplier;

/**
 * Holds one double value; Cast._cast unwraps it through get.
 */
public class CFDouble implements Supplier<Object> {

    private final double value;

    public CFDouble(double value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }
}
