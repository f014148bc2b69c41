// Stand-in for androidx.work.OverwritingInputMerger (work-runtime), as a work.core.InputMerger:
// merges inputs in order, a later value replacing an earlier one under the same key.
package androidx.work;

import java.util.List;

import work.core.InputMerger;

public final class OverwritingInputMerger extends InputMerger {
    @Override
    public Data merge(List<Data> inputs) {
        Data.Builder output = new Data.Builder();
        for (Data input : inputs) {
            output.putAll(input);
        }
        return output.build();
    }
}
