/* Stand-in for the host server's user-defined function: not the host's code, only what the bundle calls. */
package coldfusion.runtime;

import java.util.function.Function;

/**
 * A host function; the host supplies its body, which receives the argument array.
 */
public class UDFMethod {

    private final String name;
    private final Function<Object[], Object> body;

    public UDFMethod(String name, Function<Object[], Object> body) {
        this.name = name;
        this.body = body;
    }

    public String getName() {
        return name;
    }

    /**
     * Runs the body with the arguments; the instance, the name it was called by and the calling
     * page are the host's context and are not needed here.
     */
    public Object invoke(Object instance, String calledName, Object page, Object[] args) throws Throwable {
        return body.apply(args);
    }
}
