package app.view;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;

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
}
