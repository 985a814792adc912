/* Stand-in for the host server's int value wrapper: not the host's code, only what the bundle calls. */
package coldfusion.runtime;

import java.util.function.Supplier;

/**
 * Holds one int value; Cast._cast unwraps it through get.
 */
public class CFInteger implements Supplier<Object> {

    private final int value;

    public CFInteger(int value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }
}
