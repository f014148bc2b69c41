/*
 * Runs on the camera thread right after the view is built. It stores the application context and
 * preview ratio on the view and makes the surface transparent with push buffers. It then registers
 * the view as its holder's callback, so surface events reach the view only after this task runs.
 */
package app.camera;

import app.view.ViewUtils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

public final class SurfaceSetup implements Runnable {
  public final CameraSurfaceView view;
  public final Context context;

  public SurfaceSetup(CameraSurfaceView view, Context context) {
    this.view = view;
    this.context = context;
  }

  @Override
  public final void run() {
    view.context = context.getApplicationContext();
    view.previewRatio = ViewUtils.getPreviewRatio(view.context);
    view.holder = view.getHolder();
    view.holder.setFormat(PixelFormat.TRANSPARENT);
    view.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    view.holder.addCallback(view);
    view.setTag(SurfaceSetup.class.getSimpleName() + ":" + SurfaceSetup.class);
  }
}
