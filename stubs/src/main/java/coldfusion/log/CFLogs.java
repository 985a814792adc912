/* Stand-in for the host server's logs: not the host's code, only what the bundle calls. */
package coldfusion.log;

/**
 * The host's named logs; this stand-in writes them to standard error.
 */
public final class CFLogs {

    public static final Logger APPLICATION_LOG = new Logger("application");
    public static final Logger MONITOR_LOG = new Logger("monitor");

    private CFLogs() {
    }

    public static final class Logger {

        private final String name;

        Logger(String name) {
            this.name = name;
        }

        public void error(Object message) {
            error(message, null);
        }

        public void error(Object message, Throwable throwable) {
            System.err.println("[" + name + "] ERROR " + message + (throwable == null ? "" : ": " + throwable));
        }
    }
}
