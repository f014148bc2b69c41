/*
 * Receives frames, camera start and stop, preview size changes and errors.
 */
package app.camera;

public interface PreviewListener {
    
  void onPreviewFrame(CameraData frame);
    
  void onCameraStarted();
    
  void onCameraStopped();
    
  void onSizeChanged(double width, double height);
    
  void onError(Throwable error);
}
