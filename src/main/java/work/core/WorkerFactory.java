package work.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.util.Strings;

/**
 * A factory class that is used to provide instances of {@link ListenableWorker}s for a
 * {@link WorkRequest}.
 */

public abstract class WorkerFactory {
    /**
     * Creates an instance of {@link ListenableWorker}.
     *
     * @param appContext   application context
     * @param workerClassName   worker class name
     * @param workerParameters parameters for worker initialization
     * @return new instance of {@link ListenableWorker} or null in case worker couldn't be created
     * by this factory.
     */
    public final ListenableWorker instantiateWorker(@NonNull Context appContext, @NonNull String workerClassName, @NonNull WorkerParameters workerParameters) {
        // Returns null when the class cannot be found or constructed; every such failure is logged
        // instead of thrown.
        ListenableWorker worker = null;
        Class<? extends ListenableWorker> foundWorkerClass = null;
        try {
            // A class that is not a ListenableWorker also fails here, via asSubclass.
            foundWorkerClass = Class.forName(workerClassName).asSubclass(ListenableWorker.class);
        } catch (Throwable e) {
            Logger.get().error(TAG, Strings.concat("Invalid class: ", workerClassName), e);
        }
        if (foundWorkerClass != null) {
            try {
                // The worker must declare a (Context, WorkerParameters) constructor.
                worker = foundWorkerClass.getDeclaredConstructor(Context.class, WorkerParameters.class).newInstance(appContext, workerParameters);
            } catch (Throwable e) {
                Logger.get().error(TAG, Strings.concat("Could not instantiate ", workerClassName), e);
            }
        }

        // An instance that was already used is rejected, because each run needs a fresh worker.
        if (worker != null && worker.isUsed()) {
            throw new IllegalStateException(String.format("WorkerFactory (%s) returned an instance of a ListenableWorker (%s) which has already been invoked. createWorker() must always return a new instance of a ListenableWorker.", this.getClass().getName(), workerClassName));
        }

        return worker;
    }

    private static final String TAG = Logger.makeLogTag("WorkerFactory");
    public static final int NO_FLAGS = 0;
}
