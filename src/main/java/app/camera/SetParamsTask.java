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
    CameraSurfaceView.cameraInterface.setCamParams(parameters);
  }
}
