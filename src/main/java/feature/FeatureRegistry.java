package feature;

import java.util.Collection;
import java.util.Collections;

/** The optional features known to this build: none. */
public final class FeatureRegistry {
    public static Collection<Feature> values() {
        return Collections.emptyList();
    }

    /** Where features would be held. */
    public static final class Holder {
    }
}
