/*
 * Picks a DeviceSetting for this device, creates the shared camera interface if needed and
 * initializes it with color and depth enabled. A setting matches when the device SDK level falls
 * inside its min and max API range, and the first match wins. With no match, an empty
 * DeviceSetting is stored on the view.
 */
package app.camera;

import android.content.Context;
import android.os.Build;

import baseverify.CameraImpl;

import com.veldavan.face.config.DeviceSetting;

public final class CameraInitTask implements Runnable {
  public final CameraSurfaceView view;
  public final Context context;
  public final boolean enableColor;
  public final boolean enableDepth;
  /**
   * The only constructor sets this to null, so run skips the search and uses a new DeviceSetting.
   */
  public final DeviceSetting[] settings;
  public CameraInitTask(CameraSurfaceView view, Context context) {
    this.view = view;
    this.settings = null;
    this.context = context;
    this.enableColor = true;
    this.enableDepth = true;
  }
  @Override
  public final void run() {
    DeviceSetting currentDeviceSetting = null;
    DeviceSetting[] defaultDeviceSettings = this.settings;
    findSetting: {
      if (defaultDeviceSettings != null) {
        // Build.VERSION.SDK is a string, so it is parsed. For example, SDK 29 with ranges 21–28
        // and 29–33 matches the second entry.
        int deviceSdkInt = Integer.parseInt(Build.VERSION.SDK);
        int count = defaultDeviceSettings.length;
        for (int index = 0; index < count; ++index) {
          DeviceSetting setting = defaultDeviceSettings[index];
          if (deviceSdkInt >= setting.getMinApiLevel()
              && deviceSdkInt <= setting.getMaxApiLevel()) {
            currentDeviceSetting = setting;
            break findSetting;
          }
        }
      }

      // Reached only when settings is null or no range matched, because a match breaks out of the
      // labeled block past this line.
      currentDeviceSetting = null;
    }

    CameraSurfaceView.setDeviceSetting(view,
        currentDeviceSetting == null ? new DeviceSetting() : currentDeviceSetting);
    CameraInterface camera;
    // Holding the class lock means concurrent init tasks create and publish only one interface.
    // The inner lock does the same for the CameraImpl singleton.
    synchronized (CameraSurfaceView.class) {
      if (CameraSurfaceView.cameraInterface == null) {
        CameraImpl instance;
        synchronized (CameraImpl.class) {
          if (CameraImpl.instance == null) {
            CameraImpl.instance = new CameraImpl();
          }

          instance = CameraImpl.instance;
        }
        CameraSurfaceView.cameraInterface = instance;
      }

      camera = CameraSurfaceView.cameraInterface;
    }
    CameraSurfaceView.cameraInterface = camera;

    if (camera != null) {
      camera
          .initCamera(this.context, enableColor, enableDepth, CameraSurfaceView.getDeviceSetting(this.view));
    }
  }

}
