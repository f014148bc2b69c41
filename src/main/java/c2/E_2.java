package c2;

/** Reports the errors of a chunk source's loads; a_2's factory takes one. */
public interface E_2 {
}
