package app.camera;

/** The camera in use: its id, which way it faces, its preview size and rotation. */
public final class CameraParams {
    public int cameraId;
    public boolean front;
    public int previewWidth;
    public int previewHeight;
    public int rotation;
}
