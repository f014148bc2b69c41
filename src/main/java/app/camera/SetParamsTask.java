package app.camera;

import android.hardware.Camera;

/**
 * Applies parameters on the camera thread, after earlier queued camera tasks.
 */
public final class SetParamsTask implements Runnable {
  public final Camera.Parameters parameters;

  public SetParamsTask(Camera.Parameters parameters) {
    this.parameters = parameters;
  }

  @Override
  public final void run() {
    // Before init has filled the shared interface, there is no camera to set them on.
    if (CameraSurfaceView.cameraInterface != null) {
      CameraSurfaceView.cameraInterface.setCamParams(parameters);
    }
  }
}
