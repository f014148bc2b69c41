package work.core;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.UUID;

/**
 * The base class for specifying parameters for work that should be enqueued in {@link WorkManager}.
 */
public abstract class WorkRequest {
    private final WorkSpec workSpec;

    protected WorkRequest(@NonNull UUID id, @NonNull WorkSpec workSpec, @NonNull Set<String> tags) {
        this.workSpec = workSpec;
    }

    @NonNull
    public WorkSpec getWorkSpec() {
        return workSpec;
    }
}
