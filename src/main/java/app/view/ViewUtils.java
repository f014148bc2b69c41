package app.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;

import app.pelsafen.capture.FaceSessionManager;

/** Window and view helpers of the SDK's pages. */
public final class ViewUtils {
    /** Sets or clears full screen, keep-screen-on and secure (no screenshots) on the window. */
    public static void applyWindowFlags(Window window, boolean fullScreen, boolean keepScreenOn, boolean secureWindow) {
        if (window == null) {
            return;
        }
        setFlag(window, WindowManager.LayoutParams.FLAG_FULLSCREEN, fullScreen);
        setFlag(window, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, keepScreenOn);
        setFlag(window, WindowManager.LayoutParams.FLAG_SECURE, secureWindow);
    }

    private static void setFlag(Window window, int flag, boolean on) {
        if (on) {
            window.addFlags(flag);
        } else {
            window.clearFlags(flag);
        }
    }

    /** Clips the view, background included, to a rectangle with corners of radius px. */
    public static void setCornerRadius(View view, final int radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    /** The screen's size in dp. */
    public static Point getScreenSize(Configuration config) {
        return new Point(config.screenWidthDp, config.screenHeightDp);
    }

    /** The display's rotation (Surface.ROTATION_*); a null context means the session's. */
    public static int getRotation(Context context) {
        Context ctx = context != null ? context : FaceSessionManager.getInstance().getContextOrInit();
        return ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /** The screen's long side over its short side, the shape a preview should match. */
    public static float getPreviewRatio(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels) / (float) Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
