package work.core;

import androidx.annotation.NonNull;
import androidx.work.Data;

/**
 * What a {@link WorkRequest} asks for: the worker class, its input, how inputs are merged, and the
 * {@link Constraints} it waits for.
 */
public final class WorkSpec {
    @NonNull
    public String workerClassName;
    public String inputMergerClassName;
    @NonNull
    public Data input = Data.EMPTY;
    @NonNull
    public Constraints constraints = Constraints.NONE;

    public WorkSpec(@NonNull String workerClassName) {
        this.workerClassName = workerClassName;
    }
}
