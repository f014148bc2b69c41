package b2;

/** A parameter type of a_2 (its factory and b); a_2 uses none of its members. */
public interface j {
}
