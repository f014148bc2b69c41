package app.media.stream;

import app.media.io.RequestSpec;
import app.media.manifest.TrackRepresentation;
import app.media.manifest.UriRange;

public final class RequestSpecUtils {
    public static RequestSpec buildRequestSpec(TrackRepresentation representation, String baseUrl, UriRange initRange, int flags) {
        RequestSpec.Builder builder = new RequestSpec.Builder();
        // The request reads initRange resolved against baseUrl.
        builder.setUri(initRange.resolve(baseUrl));
        builder.setPosition(initRange.start);
        builder.setLength(initRange.length);
        String key = representation.getKey();
        // The fallback key resolves against the first base URL, not baseUrl, so the key does not
        // depend on which baseUrl was passed. baseUrls must be non-empty in this case.
        if (key == null) {
            key = initRange.resolve(representation.baseUrls.get(0).url).toString();
        }
        builder.setKey(key);
        builder.setFlags(flags);
        return builder.build();
    }
}
