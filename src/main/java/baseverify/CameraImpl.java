/*
 * Opens an android.hardware.Camera in initCamera, picks its preview size and display orientation
 * in startPreview, then hands each NV21 preview frame to the listener as CameraData once
 * startCamera installs the preview callback. initCamera and startPreview fill the shared
 * CameraParams that the frame wrapper, rotation and size getters and getROI all read. The expected
 * order is initCamera, setCallback, startPreview, startCamera; stopCamera stops frames and
 * releaseCamera frees the device. Depth queries answer 0 or return the point unchanged.
 */
package baseverify;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import app.camera.CameraData;
import app.camera.CameraInterface;
import app.camera.CameraParams;
import app.camera.PreviewListener;

import com.veldavan.face.config.DeviceSetting;
import com.veldavan.face.log.RecordService;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The SDK's camera: android.hardware.Camera, the front one unless the device setting names
 * another, NV21 preview frames handed on as CameraData. Colour only; there is no depth camera.
 */
public final class CameraImpl implements CameraInterface, Camera.PreviewCallback {
    public static CameraImpl instance;

    private Camera camera;
    private final CameraParams params = new CameraParams();
    private PreviewListener listener;

    @Override
    public void initCamera(Context context, boolean enableColor, boolean enableDepth, DeviceSetting deviceSetting) {
        // Closes any camera already open, so a second initCamera replaces the camera instead of
        // holding two.
        releaseCamera();
        // Auto mode searches for the front camera; findCameraId gives -1 when there is none, and
        // the Math.max calls below turn that into id 0.
        int id = deviceSetting.isCameraAuto() ? EnvChecker.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT) : deviceSetting.getCameraID();
        try {
            camera = Camera.open(Math.max(id, 0));
        } catch (RuntimeException e) {
            RecordService.getInstance().recordEvent(4, "cameraException", "errMsg", RecordService.getStackTraceString(e));
            // After a failed open camera stays null, so startPreview does nothing and startCamera
            // reports the error to the listener.
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Math.max(id, 0), info);
        params.cameraId = Math.max(id, 0);
        params.front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // getRotation returns 0 to 3, so this is the display's turn in degrees. For example, a
        // front sensor at 270 with display 90 gives (270 + 90) % 360 = 0; a back sensor at 90 with
        // display 90 gives (90 - 90 + 360) % 360 = 0.
        int display = 90 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // The angle from the sensor's picture to the screen, counted as the camera faces.
        params.rotation = params.front ? (info.orientation + display) % 360 : (info.orientation - display + 360) % 360;
        // This is the camera's current size; startPreview replaces it with the size it chooses.
        Camera.Size size = camera.getParameters().getPreviewSize();
        params.previewWidth = size.width;
        params.previewHeight = size.height;
    }

    @Override
    public CameraParams getCameraParams() {
        return params;
    }

    @Override
    public void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /** Takes the preview size whose shape is nearest the ratio, at most 640 wide. */
    @Override
    public void startPreview(SurfaceHolder holder, float previewRatio, int width, int height) {
        // With no camera open, because initCamera failed or was never called, there is nothing to
        // preview.
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            // Starting from the current size means that if no supported size is 640 wide or less,
            // the current one stays.
            Camera.Size chosen = parameters.getPreviewSize();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            for (int i = 0; sizes != null && i < sizes.size(); i++) {
                Camera.Size size = sizes.get(i);
                // A size at most 640 wide wins if the current pick is wider than 640 or its
                // width/height ratio is nearer previewRatio. With a ratio of 1.78, 640x360 (1.78)
                // beats 640x480 (1.33). On equal distance the earlier size stays.
                if (size.width <= 640 && (chosen.width > 640 || Math.abs(size.width / (float) size.height - previewRatio)
                        < Math.abs(chosen.width / (float) chosen.height - previewRatio))) {
                    chosen = size;
                }
            }
            parameters.setPreviewSize(chosen.width, chosen.height);
            parameters.setPreviewFormat(android.graphics.ImageFormat.NV21);
            camera.setParameters(parameters);
            // Stored only after setParameters succeeds, so frames and getters use the size
            // actually set.
            params.previewWidth = chosen.width;
            params.previewHeight = chosen.height;
            // Front previews are mirrored, so they turn the other way: rotation 90 gives 270. Back
            // cameras use the rotation as is.
            camera.setDisplayOrientation(params.front ? (360 - params.rotation) % 360 : params.rotation);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // Any failure while setting parameters or starting the preview is only logged, and the
            // camera stays open.
            RecordService.getInstance().recordEvent(4, "cameraException", "errMsg", RecordService.getStackTraceString(e));
        }
    }

    @Override
    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void setCallback(PreviewListener listener) {
        this.listener = listener;
    }

    /** Frames start to flow to the listener; without a camera it hears the failure. */
    @Override
    public void startCamera() {
        if (camera != null) {
            // From here on, onPreviewFrame below receives every frame.
            camera.setPreviewCallback(this);
        } else if (listener != null) {
            listener.onError(new IllegalStateException("camera not open"));
        }
    }

    @Override
    public void stopCamera() {
        if (camera != null) {
            // Clearing the callback first stops frames reaching the listener; the camera stays
            // open until releaseCamera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera source) {
        // Read once, so the null check and the call use the same listener even if setCallback runs
        // meanwhile.
        PreviewListener current = listener;
        if (current != null && data != null) {
            // The size comes from params: set by initCamera, then updated by startPreview to the
            // size in use.
            CameraData frame = new CameraData(ByteBuffer.wrap(data), params.previewWidth, params.previewHeight,
                    params.previewWidth, params.previewHeight);
            // Front-camera frames are marked mirrored, the same answer isMirror gives.
            frame.mirror = params.front;
            current.onPreviewFrame(frame);
        }
    }

    @Override
    public int getCameraViewRotation() {
        return params.rotation;
    }

    @Override
    public int getPreviewWidth() {
        return params.previewWidth;
    }

    @Override
    public int getPreviewHeight() {
        return params.previewHeight;
    }

    @Override
    public Camera getCamera() {
        return camera;
    }

    @Override
    public Camera.Parameters getCamParams() {
        // Null before initCamera opens a camera, or after releaseCamera.
        return camera != null ? camera.getParameters() : null;
    }

    @Override
    public void setCamParams(Camera.Parameters parameters) {
        if (camera != null) {
            camera.setParameters(parameters);
        }
    }

    @Override
    public Rect getROI() {
        // The whole preview frame is the region of interest.
        return new Rect(0, 0, params.previewWidth, params.previewHeight);
    }

    @Override
    public int getColorWidth() {
        return params.previewWidth;
    }

    @Override
    public int getColorHeight() {
        return params.previewHeight;
    }

    @Override
    public int getDepthWidth() {
        // Always 0, since there is no depth stream.
        return 0;
    }

    @Override
    public int getDepthHeight() {
        return 0;
    }

    /** Without a depth camera, a point stays where it is. */
    @Override
    public PointF colorToDepth(PointF point) {
        return point;
    }

    @Override
    public boolean isMirror() {
        return params.front;
    }
}
