package flow;

/** A step a flow listener is told about when it starts. */
public interface FlowEntry {
}
