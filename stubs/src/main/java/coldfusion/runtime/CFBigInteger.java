/* Stand-in for the host server's java.math.BigInteger value wrapper: not the host's code, only what the bundle calls. */
package coldfusion.runtime;

import java.util.function.Supplier;

/**
 * Holds one java.math.BigInteger value; Cast._cast unwraps it through get.
 */
public class CFBigInteger implements Supplier<Object> {

    private final java.math.BigInteger value;

    public CFBigInteger(java.math.BigInteger value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }
}
