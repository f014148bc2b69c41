package flow;

/** Told when a flow starts and is reset, and asked for the result of each call. */
public interface FlowListener {
    void onInitialize(FlowEntry entry);

    CallResult createCallResult(int a, int b);

    void onReset();
}
