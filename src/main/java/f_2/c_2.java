package f_2;

/** Takes the event messages of a chunk source's track; a_2's factory takes one. */
public interface c_2 {
}
