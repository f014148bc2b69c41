package L1;

/** A source of media chunks; the DASH chunk source a_2 is one. */
public interface j {
}
