package N1;

/** A parameter type of a_2 (its factory and d); a_2 uses none of its members. */
public interface c_2 {
}
