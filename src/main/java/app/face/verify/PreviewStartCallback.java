/*
 * Camera result callback: given a CameraInterface that holds a live camera, it tells the beauty
 * preview helper about a frame stall and then restarts the preview, logging any failure.
 */
package app.face.verify;

import app.camera.CameraInterface;
import app.camera.ResultCallback;

import com.veldavan.face.log.RecordService;

public final class PreviewStartCallback implements ResultCallback {
    public final FaceVerifyController owner;

    public PreviewStartCallback(FaceVerifyController controller) {
        owner = controller;
    }

    @Override
    public final void onResult(Object result) {
        CameraInterface camera = (CameraInterface) result;
        if (camera != null && camera.getCamera() != null) {
            try {
                FaceVerifyController controller = owner;
                if (controller.beautyPreviewHelper != null) {
                    try {
                        // The helper is reached by reflection, and any failure to find or call
                        // "notifyFrameStall" is swallowed, so startPreview still runs.
                        Class<?> helperClass = FaceVerifyController.getBeautyPreviewClass(controller);
                        if (helperClass != null) {
                            helperClass.getMethod("notifyFrameStall").invoke(owner.beautyPreviewHelper);
                        }
                    } catch (Exception ignored) {
                    }
                }

                camera.getCamera().startPreview();
            } catch (Throwable e) {
                // Anything thrown, including a failing startPreview, is recorded with its stack
                // trace as "cameraException".
                RecordService.getInstance().recordEvent(4, "cameraException", "errMsg", RecordService.getStackTraceString(e));
            }
        }
    }
}
