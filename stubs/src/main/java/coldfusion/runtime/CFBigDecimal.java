/* Stand-in for the host server's java.math.BigDecimal value wrapper: not the host's code, only what the bundle calls. */
package coldfusion.runtime;

import java.util.function.Supplier;

/**
 * Holds one java.math.BigDecimal value; Cast._cast unwraps it through get.
 */
public class CFBigDecimal implements Supplier<Object> {

    private final java.math.BigDecimal value;

    public CFBigDecimal(java.math.BigDecimal value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }
}
