/*
 * Camera-interface callback used when a scan is interrupted. It stops the camera only when the
 * delivered interface has an open camera, and logs any failure as a cameraException event instead
 * of throwing.
 */
package app.face.verify;

import app.camera.CameraInterface;
import app.camera.ResultCallback;

import com.veldavan.face.log.RecordService;

public final class StopCameraCallback implements ResultCallback {

    @Override
    public final void onResult(final Object result) {
        final CameraInterface cameraInterface = (CameraInterface) result;
        if (cameraInterface != null && cameraInterface.getCamera() != null) {
            try {
                cameraInterface.stopCamera();
            }
            catch (Throwable t) {
                RecordService.getInstance().recordEvent(4, "cameraException", "errMsg", RecordService.getStackTraceString(t));
            }
        }
    }
}
