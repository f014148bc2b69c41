package work.core;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.work.impl.WorkManagerImpl;

import java.util.Collections;
import java.util.List;

import continuation.WorkContinuation;

/**
 * A class for scheduling and managing {@link WorkRequest}s.
 *
 */

@SuppressLint({"AddedAbstractMethod"})
public abstract class WorkManager {
    /**
     * Enqueue a {@link WorkRequest} for execution.
     *
     * @param workRequest A {@link WorkRequest} to enqueue
     * @return An {@link Operation} that can be used to track this enqueue
     *         operation.
     */
    public Operation enqueue(@NonNull WorkRequest workRequest) {
        // A singleton list is never empty and cannot be modified.
        List<WorkRequest> workRequests = Collections.singletonList(workRequest);
        // Throws ClassCastException unless this manager is a WorkManagerImpl.
        WorkManagerImpl workManagerImpl = (WorkManagerImpl) this;
        if (workRequests.isEmpty()) {
            throw new IllegalArgumentException("enqueue needs at least one WorkRequest.");
        }
        return new WorkContinuation(workManagerImpl, workRequests).enqueue();
    }
}
