/* Stand-in for the host server's closure: not the host's code, only what the bundle calls. */
package coldfusion.runtime;

import java.util.function.Function;

/**
 * A function value that host scripts pass as a callback.
 */
public class Closure extends UDFMethod {

    public Closure(String name, Function<Object[], Object> body) {
        super(name, body);
    }
}
