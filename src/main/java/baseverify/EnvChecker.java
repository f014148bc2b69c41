package baseverify;

import android.hardware.Camera;

import java.util.List;

import app.pelsafen.capture.FaceSessionManager;

/** What the device's cameras can do, for the session's meta info. */
public final class EnvChecker {
    private static final EnvChecker INSTANCE = new EnvChecker();

    public static EnvChecker getInstance() {
        return INSTANCE;
    }

    /** checkEnv's type for a face session, the one the loading screen checks. */
    public static final int TYPE_FACE = 1;

    /**
     * Whether this device can run a session of that type: -1 when it cannot, else 0. A face
     * session needs a front camera.
     */
    public static int checkEnv(int type) {
        if (type == TYPE_FACE && findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT) == -1) {
            return -1;
        }
        return 0;
    }

    /** The id of the first camera facing that way, or -1 when there is none. */
    public static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    /** Stores whether the camera can zoom and has automatic white balance. */
    public void readSupport(Camera.Parameters parameters) {
        FaceSessionManager.getInstance().setZoomSupport(parameters.isZoomSupported());
        List<String> whiteBalance = parameters.getSupportedWhiteBalance();
        FaceSessionManager.getInstance().setWhiteBalanceSupport(whiteBalance != null
                && whiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO));
    }
}
