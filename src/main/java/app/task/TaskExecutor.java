package app.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's background threads. Activities start it while they are open and stop it when the last
 * one closes; a task handed in while it is stopped starts it again, so downloads and uploads still
 * run.
 */
public final class TaskExecutor {
    /** True while an SDK activity is open. */
    public static boolean active;
    private static ExecutorService pool;

    public static synchronized void start() {
        if (pool == null || pool.isShutdown()) {
            pool = Executors.newCachedThreadPool();
        }
    }

    /** Lets the running and queued tasks finish, then ends the threads. */
    public static synchronized void stop() {
        if (pool != null) {
            pool.shutdown();
        }
    }

    public static synchronized void execute(Runnable task) {
        start();
        pool.execute(task);
    }

    public static void submit(Runnable task) {
        execute(task);
    }
}
