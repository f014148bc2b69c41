/*
 * Turns a Camera.Parameters result into a JSON string and passes it to another callback. The JSON
 * holds white balance and focus lists, view angles, focus mode, preview size, JPEG quality and max
 * zoom. With no delegate it only records an event.
 */
package app.camera;

import app.face.model.ValidationUtils;

import android.hardware.Camera;

import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.log.RecordService;

public final class CameraParamsCallback implements ResultCallback {
  public final ResultCallback delegate;

  @Override
  public final void onResult(Object result) {
    // A result that is not Camera.Parameters makes this cast throw ClassCastException.
    Camera.Parameters camParams = (Camera.Parameters) result;
    if (delegate == null) {
      RecordService.getInstance().recordEvent(3, "SurfaceView", "getDeviceInfo", "callbackIsNull");
    } else {
      JSONObject json = new JSONObject();
      // Null parameters still reach the delegate, as the empty JSON object "{}".
      if (camParams != null) {
        json.put("supportWhiteBalance", ValidationUtils.listToString(camParams.getSupportedWhiteBalance()));
        json.put("horizontalViewAngle", camParams.getHorizontalViewAngle());
        json.put("verticalViewAngle", camParams.getVerticalViewAngle());
        json.put(
            "supportedfocusModes",
            ValidationUtils.listToString(camParams.getSupportedFocusModes()));
        json.put("focusMode", camParams.getFocusMode());
        Camera.Size previewSize = camParams.getPreviewSize();
        // The preview size keys are left out when the parameters report no preview size.
        if (previewSize != null) {
          json.put("previewWidth", previewSize.width);
          json.put("previewHeight", previewSize.height);
        }

        json.put("jpegQuality", camParams.getJpegQuality());
        json.put("maxZoom", camParams.getMaxZoom());
      }

      delegate.onResult(json.toJSONString());
    }
  }

  public CameraParamsCallback(ResultCallback delegate) {
    this.delegate = delegate;
  }
}
