package flow;

/** A call result that carries nothing. */
public final class EmptyCallResult implements CallResult {
}
