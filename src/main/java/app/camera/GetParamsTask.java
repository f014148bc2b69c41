package app.camera;

import android.hardware.Camera;

/**
 * Reads camera parameters on the camera thread and passes them to the callback.
 */
public final class GetParamsTask implements Runnable {
  public final ResultCallback callback;

  public GetParamsTask(ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void run() {
    CameraInterface camera = CameraSurfaceView.cameraInterface;
    // Before init has filled the shared interface, the callback gets null parameters.
    Camera.Parameters camParams = camera != null ? camera.getCamParams() : null;
    callback.onResult(camParams);
  }
}
