package feature;

/** The holder features register through. */
public final class FeatureHolders {
    public static final FeatureRegistry.Holder defaultHolder = new FeatureRegistry.Holder();
}
