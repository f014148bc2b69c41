/*
 * Immutable request built through Builder: callers set any of uri, position, length, key and
 * flags, then build copies them into the final fields. Unset values stay at Java defaults (null
 * uri and key, position 0, flags 0), except length, which starts at -1, meaning read to the end.
 */
package app.media.io;

import android.net.Uri;

/**
 * A request for a range of a resource: its URI, position, length (-1 to the end), cache key and
 * flags.
 */
public final class RequestSpec {
    public final Uri uri;
    public final long position;
    public final long length;
    public final String key;
    public final int flags;

    private RequestSpec(Builder builder) {
        this.uri = builder.uri;
        this.position = builder.position;
        this.length = builder.length;
        this.key = builder.key;
        this.flags = builder.flags;
    }

    public static final class Builder {
        private Uri uri;
        private long position;
        /**
         * Starting at -1 means a builder that never calls setLength asks for the rest of the
         * resource.
         */
        private long length = -1;
        private String key;
        private int flags;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setPosition(long position) {
            this.position = position;
            return this;
        }

        public Builder setLength(long length) {
            this.length = length;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public RequestSpec build() {
            return new RequestSpec(this);
        }
    }
}
