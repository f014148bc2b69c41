package app.pelsafen.capture;

import java.util.List;
import java.util.Map;

/**
 * Temporary cache for verification result data.
 * <p>
 * Singleton (double-checked locking).
 * Use {@link #getInstance()} to obtain instance, finish reading data, then call {@link #clear()} to release resources.
 */
public final class FaceDataBuffer {

    /** Singleton instance. */
    private static FaceDataBuffer instance;

    /** Device info. */
    public String deviceInfo;
    /** Face frame binary data. */
    public byte[] faceFrame;
    /** ID document back side frame binary data. */
    public byte[] backFrame;
    /** ID document front side frame binary data. */
    public byte[] idFrame;
    /** Binary data list holder. */
    public List<byte[]> frameList;
    /** Video data. */
    public byte[] videoData;
    /** Result JSON string. */
    public String resultJson;
    /** Extra data map. */
    public Map<String, Object> extras;

    /**
     * Returns singleton instance using double-checked locking.
     *
     * @return FaceDataBuffer instance
     */
    public static FaceDataBuffer getInstance() {
        if (instance == null) {
            synchronized (FaceDataBuffer.class) {
                if (instance == null) {
                    instance = new FaceDataBuffer();
                }
            }
        }
        return instance;
    }

    /**
     * Clears all cached data arrays and references, then drops the singleton instance.
     */
    public final void clear() {
        deviceInfo = null;
        faceFrame = null;
        backFrame = null;
        idFrame = null;
        // Lists and maps are emptied in place, so other holders of the same objects also see them
        // empty.
        if (frameList != null) {
            frameList.clear();
        }
        frameList = null;
        videoData = null;
        if (extras != null) {
            extras.clear();
        }
        // Uses the same class lock as getInstance.
        synchronized (FaceDataBuffer.class) {
            instance = null;
        }
    }
}
