/* Stand-in for the host server's callable function call: not the host's code, only what the bundle calls. */
package coldfusion.runtime.async;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;

import java.util.concurrent.Callable;

/**
 * Calls a host function on a pool thread, with the request context it was made in current.
 */
public class CallableUDFMethod implements Callable<Object> {

    private final UDFMethod udf;
    private final Object[] args;
    private final FusionContext fusionContext;
    private final NeoPageContext pageContext;
    private final RequestMonitorData requestMonitorData;

    public CallableUDFMethod(UDFMethod udf, Object[] args, FusionContext fusionContext, NeoPageContext pageContext,
                             RequestMonitorData requestMonitorData) {
        this.udf = udf;
        this.args = args;
        this.fusionContext = fusionContext;
        this.pageContext = pageContext;
        this.requestMonitorData = requestMonitorData;
    }

    @Override
    public Object call() throws Exception {
        // A callback that the script left out comes as a null function: nothing is called.
        if (udf == null) return null;
        FusionContext.setCurrent(fusionContext);
        RequestMonitorData.setCurrent(requestMonitorData);
        try {
            return udf.invoke(null, udf.getName(), pageContext.getPage(), args);
        } catch (Throwable throwable) {
            CFLogs.APPLICATION_LOG.error("Error in function call", throwable);
            throw new Exception(throwable);
        } finally {
            FusionContext.setCurrent(null);
            RequestMonitorData.setCurrent(null);
        }
    }
}
