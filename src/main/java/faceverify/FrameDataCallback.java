package faceverify;

/** Hears when a FrameCollector has made its evidence. */
public interface FrameDataCallback {
    void onEvidenceReady(FrameCollector collector);
}
