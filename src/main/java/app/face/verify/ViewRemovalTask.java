/*
 * Detaches the camera view and, when present, the beauty surface view from the controller's camera
 * container, recording any Throwable instead of throwing it.
 */
package app.face.verify;

import android.view.View;

import com.veldavan.face.log.RecordService;

public final class ViewRemovalTask implements Runnable {
    public final FaceVerifyController owner;

    public ViewRemovalTask(FaceVerifyController controller) {
        owner = controller;
    }

    @Override
    public final void run() {
        try {
            // If this removal throws, the beauty surface view below is left attached.
            owner.cameraContainer.removeView(owner.cameraView);
            Object beautySurfaceView = owner.beautySurfaceView;
            if (beautySurfaceView != null) {
                owner.cameraContainer.removeView((View) beautySurfaceView);
            }
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
        }
    }
}
