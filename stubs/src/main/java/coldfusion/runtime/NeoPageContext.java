/* Stand-in for the host server's page context: not the host's code, only what the bundle calls. */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

/**
 * The state of one request's page: the page, its request context and its variables scope.
 */
public class NeoPageContext implements Cloneable {

    private CFPage page;
    private FusionContext fusionContext;
    private Scope variableScope = new Scope();

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public CFPage getPage() {
        return page;
    }

    public void setPage(CFPage page) {
        this.page = page;
    }

    public void setFusionContext(FusionContext fusionContext) {
        this.fusionContext = fusionContext;
    }

    /**
     * Makes the page run in the given context with the given variables.
     */
    public void initializeWith(CFPage page, NeoPageContext pageContext, Scope variables) {
        this.page = page;
        page.pageContext = pageContext;
        this.variableScope = variables;
    }

    public Scope getVariableScope() {
        return variableScope;
    }
}
