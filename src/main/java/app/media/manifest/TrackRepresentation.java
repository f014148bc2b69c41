package app.media.manifest;

import java.util.List;

/**
 * One representation of a track: the base URLs it is served from and its cache key (null when
 * the manifest gives none).
 */
public final class TrackRepresentation {
    public final List<SourceUrl> baseUrls;
    private final String key;

    public TrackRepresentation(List<SourceUrl> baseUrls, String key) {
        this.baseUrls = baseUrls;
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
