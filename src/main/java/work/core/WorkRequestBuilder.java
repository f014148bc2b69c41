package work.core;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;

import java.lang.reflect.ParameterizedType;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A builder for {@link WorkRequest}s. B is the concrete builder, W the request it builds; W must
 * declare a constructor taking B.
 */
public abstract class WorkRequestBuilder<B extends WorkRequestBuilder<?, ?>, W extends WorkRequest> {
    UUID id = UUID.randomUUID();
    WorkSpec workSpec;
    Set<String> tags = new HashSet<>();

    WorkRequestBuilder(@NonNull Class<? extends ListenableWorker> workerClass) {
        workSpec = new WorkSpec(workerClass.getName());
    }

    /**
     * Adds constraints to the {@link WorkRequest}.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public final B setConstraints(@NonNull Constraints constraints) {
        workSpec.constraints = constraints;
        return (B) this;
    }

    /**
     * Adds input {@link Data} to the work.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public final B setInputData(@NonNull Data inputData) {
        workSpec.input = inputData;
        return (B) this;
    }

    /**
     * Builds a {@link WorkRequest} of the type W named in the concrete builder's declaration.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public final W build() {
        Class<W> requestClass = (Class<W>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
        try {
            return requestClass.getDeclaredConstructor(getClass()).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
