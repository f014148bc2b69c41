package app.thread;

import android.os.HandlerThread;

/** The SDK's named worker threads. */
public final class ThreadUtils {
    /** A HandlerThread of the SDK's. */
    public static final class WorkerThread extends HandlerThread {
        public WorkerThread(String name) {
            super(name);
        }
    }

    /** A started WorkerThread. */
    public static HandlerThread createHandlerThread(String name) {
        WorkerThread thread = new WorkerThread(name);
        thread.start();
        return thread;
    }

    /** Ends the thread once the work queued so far is done. */
    public static void quitThread(WorkerThread thread) {
        if (thread != null) {
            thread.quitSafely();
        }
    }
}
