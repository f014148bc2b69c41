package app.probe;

/** Constants of the frame probes. */
public final class ProbeConstants {
    /** The frame mode of plain camera frames (CameraData.colorFrameMode 0: NV21). */
    public static final int DEFAULT_MODE = 0;
}
