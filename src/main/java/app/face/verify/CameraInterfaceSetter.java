package app.face.verify;

import app.camera.CameraInterface;
import app.camera.ResultCallback;

public final class CameraInterfaceSetter implements ResultCallback {
    public final FaceVerifyController owner;
    public final Object target;

    public CameraInterfaceSetter(FaceVerifyController owner, Object target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void onResult(Object data) {
        CameraInterface cameraInterface = (CameraInterface) data;
        if (cameraInterface != null && this.target != null) {
            try {
                // setCameraInterface is found by reflection on the class returned by
                // getBeautyPreviewClass. Any lookup or invoke failure is swallowed, which leaves
                // target unchanged.
                Class<?> previewClass = FaceVerifyController.getBeautyPreviewClass(this.owner);
                if (previewClass != null) {
                    previewClass.getMethod("setCameraInterface", CameraInterface.class).invoke(this.target, cameraInterface);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
