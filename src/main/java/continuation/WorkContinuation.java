package continuation;

import androidx.annotation.NonNull;
import androidx.work.impl.OperationImpl;
import androidx.work.impl.WorkManagerImpl;

import java.util.List;

import work.core.Operation;
import work.core.WorkRequest;

/**
 * A list of {@link WorkRequest}s to hand to a {@link WorkManagerImpl} together.
 */
public class WorkContinuation {
    private final WorkManagerImpl workManagerImpl;
    private final List<? extends WorkRequest> work;

    public WorkContinuation(@NonNull WorkManagerImpl workManagerImpl, @NonNull List<? extends WorkRequest> work) {
        this.workManagerImpl = workManagerImpl;
        this.work = work;
    }

    /**
     * Hands the work to the manager on its task executor. The {@link Operation} is IN_PROGRESS until
     * then, and SUCCESS once the manager keeps the work (FAILURE if it throws).
     */
    @NonNull
    public Operation enqueue() {
        OperationImpl operation = new OperationImpl();
        workManagerImpl.getTaskExecutor().execute(() -> {
            try {
                workManagerImpl.schedule(work);
                operation.setState(Operation.SUCCESS);
            } catch (RuntimeException e) {
                operation.setState(new Operation.State.Failure(e));
            }
        });
        return operation;
    }
}
