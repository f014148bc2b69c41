package flow;

/** The result a flow listener hands back for a call. */
public interface CallResult {
}
