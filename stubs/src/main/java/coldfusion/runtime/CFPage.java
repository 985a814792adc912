/* Stand-in for the host server's compiled page: not the host's code, only what the bundle calls. */
package coldfusion.runtime;

/**
 * The page a script runs in, linked to its page context.
 */
public class CFPage implements Cloneable {

    public NeoPageContext pageContext;

    public Object _clone() throws CloneNotSupportedException {
        return clone();
    }
}
