package dispatch;

/**
 * The protocol adapter's dispatcher of configuration frames.
 */
public interface ConfigDispatcher {
}
