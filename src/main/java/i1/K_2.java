package i1;

/** Names the player a chunk source works for; a_2's factory takes one. */
public interface K_2 {
}
