/*
 * A SurfaceView that runs the shared camera from its own handler thread. Every camera call, from
 * init through surface callbacks and parameter requests, is posted to that thread's Handler, so
 * calls run one at a time in posting order. The constructor starts the thread and posts
 * SurfaceSetup, which registers this view for its own surface events. init then posts
 * CameraInitTask, which fills the static cameraInterface. Surface creation starts the camera, a
 * size change starts preview and reports its size, and destruction stops and releases the camera.
 * While no handler exists, requests are dropped silently.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.thread.ThreadUtils;

import com.veldavan.face.config.DeviceSetting;
import com.veldavan.face.log.RecordService;

public final class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
  public Context context;
  public SurfaceHolder holder;
  public float previewRatio;
  private Handler handler;
  public PreviewListener previewListener;
  private DeviceSetting deviceSetting;
  /**
   * Static, so every view and the tasks in this package share one interface. It stays null until a
   * CameraInitTask has run.
   */
  public static CameraInterface cameraInterface;
  private ThreadUtils.WorkerThread cameraThread;

  public CameraSurfaceView(Context context) {
    super(context, null);
    RecordService.getInstance().recordEvent(2, "CameraSurfaceView", "msg", "constructor");
    HandlerThread handlerThread = ThreadUtils.createHandlerThread("CameraThread");
    this.cameraThread = (ThreadUtils.WorkerThread) handlerThread;
    if (handlerThread == null) {
      RecordService.getInstance().recordEvent(4, "CameraSurfaceView", "errMsg", "camThreadIsNull");
    } else {
      Looper looper = handlerThread.getLooper();
      // A thread with no looper cannot run posted work, so it is quit and dropped. That leaves
      // handler null until surfaceCreated builds a new thread.
      if (looper == null) {
        ThreadUtils.quitThread(this.cameraThread);
        this.cameraThread = null;
        RecordService.getInstance().recordEvent(4, "CameraSurfaceView", "errMsg",
            "camThreadLooperIsNull");
      } else {
        this.handler = new Handler(looper);
        this.handler.post(new SurfaceSetup(this, context));
      }
    }
  }

  /**
   * Pending camera tasks are dropped before the thread quits. After this, the posting methods do
   * nothing until surfaceCreated starts a new thread.
   */
  public final void releaseThread() {
    RecordService.getInstance().recordEvent(2, "CameraSurfaceView", "msg", "releaseThread");
    if (this.handler != null) {
      this.handler.removeCallbacksAndMessages(null);
    }

    if (this.cameraThread != null) {
      ThreadUtils.quitThread(this.cameraThread);
      this.cameraThread = null;
    }

    this.handler = null;
  }

  /**
   * Both tasks go to the same handler, so this runs after SurfaceSetup.
   */
  public final void init(Context context) {
    RecordService.getInstance().recordEvent(2, "CameraSurfaceView", "msg", "init");
    if (this.handler != null) {
      this.handler.post(new CameraInitTask(this, context));
    }
  }

  /**
   * The callback runs on the camera thread and gets null if no init has run yet.
   */
  public final void requestCameraInterface(ResultCallback<CameraInterface> callback) {
    if (this.handler != null) {
      this.handler.post(new GetCameraTask(callback));
    }
  }

  public final void setCameraParameters(Camera.Parameters params) {
    if (this.handler != null) {
      this.handler.post(new SetParamsTask(params));
    }
  }

  public final void requestCameraParameters(ResultCallback<Camera.Parameters> callback) {
    if (this.handler != null) {
      this.handler.post(new GetParamsTask(callback));
    }
  }

  @Override
  public final void surfaceCreated(SurfaceHolder holder) {
    RecordService.getInstance().recordEvent(2, "CameraSurfaceView", "msg", "surfaceCreated");
    // Rebuilds the thread after releaseThread or a failed constructor, so a surface that comes
    // back can restart the camera.
    if (this.handler == null || this.cameraThread == null) {
      this.cameraThread = (ThreadUtils.WorkerThread) ThreadUtils.createHandlerThread("CameraThread");
      if (this.cameraThread != null) {
        this.handler = new Handler(this.cameraThread.getLooper());
      }
    }

    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          if (cameraInterface != null) {
            cameraInterface.setCallback(previewListener);
          }

          if (cameraInterface != null) {
            cameraInterface.startCamera();
          } else {
            RecordService.getInstance().recordEvent(3, "surfaceCreated", "errMsg",
                "mCameraInterface is null");
          }

          // onCameraStarted fires even when there is no camera interface.
          if (previewListener != null) {
            previewListener.onCameraStarted();
          }
        }
      });
    }
  }

  @Override
  public final void surfaceChanged(SurfaceHolder holder, final int format, final int width,
      final int height) {
    RecordService.getInstance().recordEvent(2, "CameraSurfaceView", "msg", "surfaceChanged");
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          if (cameraInterface != null) {
            // Uses the holder stored by SurfaceSetup, not the holder argument.
            cameraInterface.startPreview(CameraSurfaceView.this.holder, previewRatio, width, height);
            if (previewListener != null) {
              int rotation = cameraInterface.getCameraViewRotation();
              int previewWidth = width;
              int previewHeight = height;
              // At 90 or 270 degrees, the preview width and height are swapped. At 0 or 180 they
              // pass unchanged, and any other rotation reports the surface's own size. For
              // example, a 1280x720 preview at 90 is reported as 720x1280.
              if (rotation != 90 && rotation != 270) {
                if (rotation == 0 || rotation == 180) {
                  previewWidth = cameraInterface.getPreviewWidth();
                  previewHeight = cameraInterface.getPreviewHeight();
                }
              } else {
                previewWidth = cameraInterface.getPreviewHeight();
                previewHeight = cameraInterface.getPreviewWidth();
              }

              previewListener.onSizeChanged(previewWidth, previewHeight);
            }
          }
        }
      });
    }
  }

  @Override
  public final void surfaceDestroyed(SurfaceHolder holder) {
    RecordService.getInstance().recordEvent(2, "CameraSurfaceView", "msg", "surfaceDestroyed");
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          // The camera stops first, then the listener is detached so no more frames reach it, then
          // the camera is released.
          if (cameraInterface != null) {
            cameraInterface.stopCamera();
            cameraInterface.setCallback(null);
            cameraInterface.releaseCamera();
          }

          if (previewListener != null) {
            previewListener.onCameraStopped();
          }
        }
      });
    }
  }

  /**
   * These static accessors let CameraInitTask set and read the private setting, which is null
   * until that task has run.
   */
  public static DeviceSetting getDeviceSetting(CameraSurfaceView view) {
    return view.deviceSetting;
  }

  public static DeviceSetting setDeviceSetting(CameraSurfaceView view, DeviceSetting setting) {
    return view.deviceSetting = setting;
  }
}
