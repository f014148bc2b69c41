package app.face.verify;

import app.camera.CameraInterface;
import app.camera.ResultCallback;

public final class PreviewStopCallback implements ResultCallback {
    public final FaceVerifyController presenter;

    public PreviewStopCallback(FaceVerifyController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onResult(Object data) {
        CameraInterface cameraInterface = (CameraInterface) data;
        if (cameraInterface != null) {
            cameraInterface.stopPreview();
        }
        // This runs even when no camera interface was delivered, so the fragment is always told
        // the preview ended.
        this.presenter.fragment.onCameraPreviewEnd();
    }
}
