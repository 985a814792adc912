/* Stand-in for the host server's async executor: not the host's code, only what the bundle calls. */
package coldfusion.runtime.async;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs submitted work on a shared pool of daemon threads.
 */
public class Executor {

    private static final Executor INSTANCE = new Executor();

    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "host-async");
        thread.setDaemon(true);
        return thread;
    });

    public static Executor getInstance() {
        return INSTANCE;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return pool.submit(task);
    }
}
