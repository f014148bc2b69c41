// Stand-in for androidx.work.impl.OperationImpl (work-runtime): an Operation whose state is set
// once the work is handed over; it prints as its state.
package androidx.work.impl;

import work.core.Operation;

public class OperationImpl implements Operation {
    private volatile State state = IN_PROGRESS;

    public void setState(State state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return state.toString();
    }
}
