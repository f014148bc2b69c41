package app.media.manifest;

/**
 * A base URL of a stream, served from a location, with a priority (lower is preferred;
 * Integer.MIN_VALUE when unset) and a weight among the URLs of the same priority.
 */
public final class SourceUrl {
    public final String url;
    public final String location;
    public final int priority;
    public final int weight;

    public SourceUrl(String url, String location, int priority, int weight) {
        this.url = url;
        this.location = location;
        this.priority = priority;
        this.weight = weight;
    }
}
