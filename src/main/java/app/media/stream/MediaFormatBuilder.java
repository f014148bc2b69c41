package app.media.stream;

import app.media.io.RequestSpec;
import app.media.manifest.TrackRepresentation;
import app.media.manifest.UriRange;

public final class MediaFormatBuilder {
    public static RequestSpec buildMediaFormat(TrackRepresentation representation, String baseUrl, UriRange initRange, int flags) {
        RequestSpec.Builder formatBuilder = new RequestSpec.Builder();
        // The request reads initRange resolved against baseUrl.
        formatBuilder.setUri(initRange.resolve(baseUrl));
        formatBuilder.setPosition(initRange.start);
        formatBuilder.setLength(initRange.length);
        String key = representation.getKey();
        // The fallback key resolves against the first base URL, not baseUrl, so the key does not
        // depend on which baseUrl was passed. baseUrls must be non-empty in this case.
        if (key == null) {
            key = initRange.resolve(representation.baseUrls.get(0).url).toString();
        }
        formatBuilder.setKey(key);
        formatBuilder.setFlags(flags);
        return formatBuilder.build();
    }
}
