package work.core;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.UUID;

/**
 * The base class for specifying parameters for work that should be enqueued in {@link WorkManager}.
 */
public abstract class WorkRequest {
    private final UUID id;
    private final WorkSpec workSpec;
    private final Set<String> tags;

    protected WorkRequest(@NonNull UUID id, @NonNull WorkSpec workSpec, @NonNull Set<String> tags) {
        this.id = id;
        this.workSpec = workSpec;
        this.tags = tags;
    }

    @NonNull
    public WorkSpec getWorkSpec() {
        return workSpec;
    }
}
