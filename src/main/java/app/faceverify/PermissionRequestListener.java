/*
 * IDTUIListener whose alert hooks return their text unchanged and whose permission hook shows a
 * notice naming the requested permissions. Title and message come from LanguageManager overrides,
 * or else from localized resources formatted with the SDK name, the app label and the permission
 * list. The notice is laid over the activity's content and hidden after
 * FaceUtils.permissionToastMs by DismissRunnable.
 */
package app.faceverify;

import app.face.model.LanguageManager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.veldavan.face.api.IDTUIListener;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.verify.R;

import app.pelsafen.capture.FaceSessionManager;

import java.util.List;

public final class PermissionRequestListener implements IDTUIListener {
    @Override
    public String onAlertTitle(final String title) {
        return title;
    }

    @Override
    public String onAlertMessage(final String msg) {
        return msg;
    }

    @Override
    public String onAlertOKButton(final String btn) {
        return btn;
    }

    @Override
    public String onAlertCancelButton(final String btn) {
        return btn;
    }

    @Override
    public boolean onPermissionRequest(final Activity activity, final List<String> permissions, final String token) {
        // Returning false tells the caller the request was not handled. That happens when there is
        // no activity or the toast is switched off (FaceUtils.permissionToastEnabled, on by default).
        if (activity == null || !FaceUtils.permissionToastEnabled) {
            return false;
        }

        // The package label is the default name; any failure is recorded and the name stays empty.
        final Context ctx = FaceSessionManager.getInstance().getContextOrInit();
        String name = "";
        try {
            final PackageManager pm = ctx.getPackageManager();
            if (pm != null) {
                name = pm.getApplicationLabel(pm.getApplicationInfo(ctx.getPackageName(), 0)).toString();
            }
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
        }

        final String appLabel = LanguageManager.getGuideString(activity, -1, "authPermissionAPPName");
        // An override is used only if it is non-empty and at most 10 characters; a 12-character
        // override is ignored.
        if (!TextUtils.isEmpty(appLabel) && appLabel.length() <= 10) {
            name = appLabel;
        }

        // String resource ids below are the SDK's localized permission texts
        final StringBuilder sb = new StringBuilder();
        // Each matched entry adds its localized name plus a "、" separator, in the order audio,
        // camera, screen. "media_projection" is a token callers may include, not an Android
        // permission.
        if (permissions.contains("android.permission.RECORD_AUDIO"))  {
            sb.append(LanguageManager.getGuideString(activity, R.string.pelsafen_permission_audio, "authPermissionAudio")).append("、");
        }
        if (permissions.contains("android.permission.CAMERA"))  {
            sb.append(LanguageManager.getGuideString(activity, R.string.pelsafen_permission_camera, "authPermissionCamera")).append("、");
        }
        if (permissions.contains("media_projection"))  {
            sb.append(LanguageManager.getGuideString(activity, R.string.pelsafen_permission_screen, "authPermissionScreenEvidence")).append("、");
        }

        String title = LanguageManager.getGuideString(activity, -1, "authPermissionToastTitle");
        if (TextUtils.isEmpty(title)) {
            // substring drops the trailing separator ("Camera、" becomes "Camera"); at least one
            // entry must have matched, or substring(0, -1) throws.
            title = String.format(activity.getString(R.string.pelsafen_permission_title), sb.substring(0, sb.length() - 1));
        }

        String text = LanguageManager.getGuideString(activity, -1, "authPermissionToastMsg");
        if (TextUtils.isEmpty(text)) {
            final String sdkName = LanguageManager.getGuideString(activity, R.string.pelsafen_permission_sdk_name, "authPermissionSDKName");
            // Format arguments are the SDK name, the app name and the permission list, in that
            // order.
            text = String.format(activity.getString(R.string.pelsafen_permission_msg), sdkName, name, sb.substring(0, sb.length() - 1));
        }

        final PermissionToastView view = new PermissionToastView(activity, title, text);
        final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Added on top of the existing content at full width and wrap-content height.
        activity.getWindow().addContentView(view, lp);
        // After FaceUtils.permissionToastMs the view is hidden, but it stays attached to the window.
        view.postDelayed(new DismissRunnable(view), FaceUtils.permissionToastMs);
        RecordService.getInstance().recordEvent(2, "showPermission", "title", title, "msg", text);

        return true;
    }

    @Override
    public boolean onIsPageScanCloseImageLeft() {
        // Scan page close image defaults: not on the left, and no image resource (0).
        return false;
    }

    @Override
    public int onPageScanCloseImage() {
        return 0;
    }
}
