package app.media.stream;

import app.util.Strings;

import java.io.IOException;

public final class MediaIoException extends IOException {
    public MediaIoException(String mimeType) {
        super(Strings.concat("Unable to bind a sample queue to TrackGroup with mime type ", mimeType, "."));
    }

    public MediaIoException() {
    }

    /**
     * For example, ("Bad range", 416, e) gives the message "Bad range, status code: 416" with e as
     * the cause.
     */
    public MediaIoException(String message, int responseCode, Throwable cause) {
        super(message + ", status code: " + responseCode, cause);
    }
}
