/*
 * Hands the shared static camera interface to a callback; it is null if no init has run yet.
 */
package app.camera;

public final class GetCameraTask implements Runnable {
  public final ResultCallback callback;

  public GetCameraTask(ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void run() {
    callback.onResult(CameraSurfaceView.cameraInterface);
  }
}
