/* Stand-in for the host server's request context: not the host's code, only what the bundle calls. */
package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;

/**
 * The context of the request a thread is serving; the host makes one current for each request.
 */
public class FusionContext implements Cloneable {

    private static final ThreadLocal<FusionContext> CURRENT = new ThreadLocal<>();

    public NeoPageContext pageContext;
    public Scope hiddenScope = new Scope();

    public static FusionContext getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(FusionContext context) {
        CURRENT.set(context);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
