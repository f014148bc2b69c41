// Stand-in for androidx.work.impl.WorkManagerImpl (work-runtime), as a work.core.WorkManager: keeps
// enqueued work and, on the main looper, runs each worker once its Constraints hold (re-checked on
// battery, network, storage and idle broadcasts), with its input merged and the worker made by a
// WorkerFactory.
package androidx.work.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import work.core.Constraints;
import work.core.InputMerger;
import work.core.Logger;
import work.core.WorkManager;
import work.core.WorkRequest;
import work.core.WorkSpec;
import work.core.WorkerFactory;

public class WorkManagerImpl extends WorkManager {
    private static final String TAG = Logger.makeLogTag("WorkManagerImpl");

    private final Context context;
    private final WorkerFactory workerFactory = new WorkerFactory() {
    };
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Enqueued work lives only in this in-memory list, unlike the library, which keeps work specs
     * in its database so they outlast the process.
     */
    private final List<WorkRequest> waiting = new ArrayList<>();

    public WorkManagerImpl(Context context) {
        this.context = context.getApplicationContext();
        IntentFilter changes = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        changes.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        changes.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        changes.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runReady();
            }
        }, changes, Context.RECEIVER_EXPORTED);
    }

    public Executor getTaskExecutor() {
        return handler::post;
    }

    /** Keeps the work; what may run now runs on the main looper, the rest waits for its constraints. */
    public void schedule(List<? extends WorkRequest> work) {
        waiting.addAll(work);
        handler.post(this::runReady);
    }

    private void runReady() {
        for (WorkRequest request : new ArrayList<>(waiting)) {
            if (holds(request.getWorkSpec().constraints)) {
                waiting.remove(request);
                run(request);
            } else {
                Logger.get().debug(TAG, request.getWorkSpec().workerClassName + " waits for its constraints");
            }
        }
    }

    private void run(WorkRequest request) {
        WorkSpec spec = request.getWorkSpec();
        InputMerger merger = InputMerger.fromClassName(spec.inputMergerClassName);
        if (merger == null) {
            Logger.get().error(TAG, "Could not create Input Merger " + spec.inputMergerClassName);
            // The request has already left the waiting list, so it is dropped with no failed state
            // recorded. The library's worker wrapper marks such work as failed.
            return;
        }
        Data input = merger.merge(Collections.singletonList(spec.input));
        ListenableWorker worker = workerFactory.instantiateWorker(context, spec.workerClassName,
                new WorkerParameters(input));
        if (worker == null) {
            Logger.get().error(TAG, "Could not create Worker " + spec.workerClassName);
            return;
        }
        worker.setUsed();
        Logger.get().info(TAG, spec.workerClassName + " returned " + worker.startWork());
    }

    private boolean holds(Constraints constraints) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean charging = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        boolean batteryLow = battery != null && !charging
                && battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100 <= 15 * battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        boolean metered = connectivity.isActiveNetworkMetered();
        boolean networkHolds;
        switch (constraints.getRequiredNetworkType()) {
            case NOT_REQUIRED:
                networkHolds = true;
                break;
            case CONNECTED:
                networkHolds = connected;
                break;
            case NOT_ROAMING:
                networkHolds = connected && !network.isRoaming();
                break;
            case METERED:
                networkHolds = connected && metered;
                break;
            default: // UNMETERED, TEMPORARILY_UNMETERED
                networkHolds = connected && !metered;
        }
        return networkHolds
                && (!constraints.isRequiresCharging() || charging)
                && (!constraints.isRequiresBatteryNotLow() || !batteryLow)
                && (!constraints.isRequiresDeviceIdle() || context.getSystemService(PowerManager.class).isDeviceIdleMode())
                && (!constraints.isRequiresStorageNotLow()
                        || context.registerReceiver(null, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)) == null);
    }
}
