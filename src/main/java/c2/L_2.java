package c2;

/** Listens to a chunk source's transfers; a_2's factory takes one. */
public interface L_2 {
}
