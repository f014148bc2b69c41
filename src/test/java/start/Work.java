/*
 * Enqueues one request for the Greeter worker on a new manager and prints the operation's state
 * before and after the main looper runs. Printer routes every manager log line to the same output.
 * The argument picks a variant: "charging" adds a charging constraint and then broadcasts a
 * plugged-in charger. "missing" swaps in a worker class name after building, so the worker cannot
 * be created. Any other text runs the plain case.
 */
package start;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import work.core.Constraints;
import work.core.Logger;
import work.core.OneTimeWorkRequest;
import work.core.Operation;
import work.core.WorkManager;

/**
 * The work.core README example: enqueues a one-time work request and prints what happens.
 * "!Work" runs a worker with its input; "!Work charging" needs a charger, then one is plugged in;
 * "!Work missing" names a worker class that does not exist.
 */
public final class Work implements Step {
    /** The example's worker: greets the name in its input. */
    public static final class Greeter extends ListenableWorker {
        public Greeter(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }

        @Override
        public Result startWork() {
            // getString gives null when the input has no "name", so this would then print "hello,
            // null".
            Logger.get().info("Greeter", "hello, " + getInputData().getString("name"));
            return Result.SUCCESS;
        }
    }

    @Override
    public void run(App app, String args) throws Exception {
        // Installed before the manager is made, so its log lines during the idles below go to this
        // step's output.
        Logger.set(new Printer(app));
        WorkManager workManager = new WorkManagerImpl(app.application);
        OneTimeWorkRequest.OneTimeWorkRequestBuilder builder = new OneTimeWorkRequest.OneTimeWorkRequestBuilder(Greeter.class)
                .setInputData(new Data.Builder().putString("name", "world").build());
        if (args.equals("charging")) {
            builder.setConstraints(new Constraints.Builder().setRequiresCharging(true).build());
        }
        OneTimeWorkRequest request = builder.build();
        if (args.equals("missing")) {
            // Changed after build(), so the request passes the builder but names a class that does
            // not exist. The test expects the worker factory's "Invalid class" error and no
            // greeting.
            request.getWorkSpec().workerClassName = "start.Work$Gone";
        }
        Operation operation = workManager.enqueue(request);
        app.out.println("enqueue: " + operation);
        // Runs what is queued on the main looper. The manager's posted check either runs the
        // worker or logs that it waits, so the two prints bracket that output.
        app.idle(0);
        app.out.println("enqueue: " + operation);
        if (args.equals("charging")) {
            app.out.println("charger plugged in");
            // Sticky, so the manager's receiver reruns its check, and the battery intent it reads
            // then has a non-zero EXTRA_PLUGGED, which counts as charging. The idle after it lets
            // the worker run.
            app.application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
            app.idle(0);
        }
    }

    /** A Logger that prints "tag: message (first throwable)" to the start's output. */
    private static final class Printer extends Logger {
        private final App app;

        Printer(App app) {
            this.app = app;
        }

        private void print(String tag, String message, Throwable... throwables) {
            // Only the first throwable is shown; any others are dropped.
            app.out.println(tag + ": " + message + (throwables.length > 0 ? " (" + throwables[0] + ")" : ""));
        }

        @Override public void debug(String tag, String message, Throwable... throwables) { print(tag, message, throwables); }

        @Override public void error(String tag, String message, Throwable... throwables) { print(tag, message, throwables); }

        @Override public void info(String tag, String message, Throwable... throwables) { print(tag, message, throwables); }

        /**
         * verbose takes no message, so "(verbose)" is printed after the tag.
         */
        @Override public void verbose(String tag, Throwable... throwables) { print(tag, "(verbose)", throwables); }

        @Override public void warning(String tag, String message, Throwable... throwables) { print(tag, message, throwables); }
    }
}
