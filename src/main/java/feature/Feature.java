package feature;

/** An optional capability, known by its public name. */
public interface Feature {
    String getPublicName();

    boolean isSupported();
}
