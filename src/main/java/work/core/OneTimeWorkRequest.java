/*
 * Work request meant to run once. Its builder names OverwritingInputMerger as the spec's input
 * merger, and its constructor passes the builder's id, spec and tags to WorkRequest.
 */
package work.core;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.OverwritingInputMerger;

public final class OneTimeWorkRequest extends WorkRequest {
    OneTimeWorkRequest(@NonNull OneTimeWorkRequestBuilder builder) {
        super(builder.id, builder.workSpec, builder.tags);
    }

    public static final class OneTimeWorkRequestBuilder extends WorkRequestBuilder<OneTimeWorkRequestBuilder, OneTimeWorkRequest> {
        public OneTimeWorkRequestBuilder(@NonNull Class<? extends ListenableWorker> workerClass) {
            super(workerClass);
            workSpec.inputMergerClassName = OverwritingInputMerger.class.getName();
        }
    }
}
