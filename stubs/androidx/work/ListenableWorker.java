// Stand-in for androidx.work.ListenableWorker (work-runtime): the base class of a worker; the
// manager calls startWork once on the main looper and takes its Result.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    public enum Result { SUCCESS, FAILURE }

    private final WorkerParameters workerParams;
    private boolean used;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        this.workerParams = workerParams;
    }

    public final Data getInputData() {
        return workerParams.getInputData();
    }

    public final boolean isUsed() {
        return used;
    }

    public final void setUsed() {
        used = true;
    }

    public abstract Result startWork();
}
