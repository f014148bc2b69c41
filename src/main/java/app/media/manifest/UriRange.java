package app.media.manifest;

import android.net.Uri;

import java.net.URI;

/**
 * A byte range of a resource whose reference (null for the base itself) resolves against a base
 * URL. A length of -1 runs to the end.
 */
public final class UriRange {
    public final long start;
    public final long length;
    private final String reference;

    public UriRange(String reference, long start, long length) {
        this.reference = reference;
        this.start = start;
        this.length = length;
    }

    public Uri resolve(String baseUrl) {
        if (reference == null) {
            return Uri.parse(baseUrl);
        }
        return Uri.parse(URI.create(baseUrl).resolve(reference).toString());
    }
}
