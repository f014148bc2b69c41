/*
 * Base activity that checks runtime camera permission, and audio permission where a subclass asks
 * for it. It reports any missing ones to a UI listener, asks the system for them with request code
 * 1024, and logs the outcome. Subclasses override the needs* hooks and onPermissionsDenied.
 * Lifecycle callbacks keep the activity registered on ActivityStack (push on create, pop on finish
 * and destroy) and flush RecordService on stop. A static token seeded from the locale tag, plus a
 * marker written on save, lets onCreate close a restored instance instead of rebuilding it.
 */
package app.faceverify;

import app.face.model.DeviceUtils;
import app.face.model.LanguageManager;
import app.pelsafen.capture.FaceSessionManager;
import app.view.ViewUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.veldavan.face.api.IDTUIListener;
import com.veldavan.face.log.RecordService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PermissionActivity extends Activity {

    /**
     * Shared by every instance. It stays empty until refreshToken fills it with the locale tag,
     * and onCreate may append to it.
     */
    public static String token = "";

    /**
     * Window flags handed to ViewUtils.applyWindowFlags in onCreate; the constructor sets them.
     */
    public boolean fullScreen;
    public boolean keepScreenOn;
    public boolean secureWindow;

    /**
     * Subclass hooks choosing which permissions getMissingPermissions checks: by default camera is
     * needed and audio is not.
     */
    public boolean needsAudioPermission() {
        return false;
    }

    public boolean needsCameraPermission() {
        return true;
    }

    /**
     * Lists the needed permissions that are not yet granted; for example, with both hooks true and
     * only camera granted it returns [RECORD_AUDIO]. Below API 23 (M) it returns an empty list
     * without checking anything.
     */
    public final List<String> getMissingPermissions() {
        final List<String> missingPermissions = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final List<String> permissions = new ArrayList<String>();
            if (needsCameraPermission()) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (needsAudioPermission()) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }

            for (final String p : permissions) {
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(p);
                }
            }
        }
        return missingPermissions;
    }

    /**
     * Returns true when nothing is missing or the API level is below M. Otherwise it notifies a
     * listener, starts the system request and returns false; the answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> missingPermissions = getMissingPermissions();
            // Listeners get their own copy, so any change they make to it does not alter the array
            // passed to requestPermissions.
            final List<String> missingPermissionsCopy = new ArrayList<String>();
            missingPermissionsCopy.addAll(missingPermissions);

            if (missingPermissions.size() > 0) {
                RecordService.getInstance().recordEvent(2, "androidPermission",
                        "status", "permissions not granted, left size=" + missingPermissions.size(),
                        "android_sdk", String.valueOf(Build.VERSION.SDK_INT));

                final IDTUIListener listener = FaceSessionManager.getInstance().getUiListener();
                // This local shadows the static token. It is WISH when a wish config exists,
                // otherwise OCR when an OCR action is set, otherwise FACE.
                final String token = FaceSessionManager.getInstance().getWishConfig() != null ? "WISH" : FaceSessionManager.getInstance().hasOcrAction() ? "OCR" : "FACE";
                // Fall back to the built-in prompt when no custom listener handled the request
                if (listener == null || !listener.onPermissionRequest(this, missingPermissionsCopy, token)) {
                    FaceSessionManager.getInstance().getDefaultUiListener().onPermissionRequest(this, missingPermissionsCopy, token);
                }
                // The system prompt is requested whether or not a listener handled the notice;
                // 1024 must match the check in onRequestPermissionsResult.
                requestPermissions(missingPermissions.toArray(new String[0]), 1024);
                return false;
            }
        }
        return true;
    }

    public PermissionActivity() {
        // Runs at construction, before onCreate, so fullScreen reflects FaceSessionManager's state
        // at that moment.
        this.fullScreen = FaceSessionManager.getInstance().isCompleted();
        this.keepScreenOn = true;
        this.secureWindow = false;
        // With false, only the first instance, or one created after the token is emptied, sets it.
        this.refreshToken(false);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Written on every save, so onCreate can tell that it is running as a restore rather than
        // a fresh start.
        outState.putString("FINISH_WITH_EXCEPTION", "T");
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * true overwrites the token with the current locale tag; false fills it only when it is empty.
     */
    public final void refreshToken(boolean forceRefresh) {
        if (forceRefresh) {
            token = DeviceUtils.getLocaleTag();
        } else if (TextUtils.isEmpty(token)) {
            token = DeviceUtils.getLocaleTag();
        }
    }

    /**
     * Returns the intent's extras with the data URI's query parameters merged in as strings. With
     * no extras and a query a=1&b=2 it returns a new Bundle {a:"1", b:"2"}. It returns null for a
     * null intent, or when there are no extras and no query parameters.
     */
    public final Bundle getIntentBundle(Intent intent) {
        if (intent == null) {
            return null;
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    Set<String> names = uri.getQueryParameterNames();
                    if (names != null && names.size() > 0) {
                        bundle = new Bundle();
                        Iterator<String> iterator = names.iterator();

                        while (iterator.hasNext()) {
                            String name = iterator.next();
                            if (name != null) {
                                bundle.putString(name, uri.getQueryParameter(name));
                            }
                        }
                    }
                }
            } else {
                Uri uri = intent.getData();
                if (uri != null) {
                    Set<String> names = uri.getQueryParameterNames();
                    if (names != null && names.size() > 0) {
                        Iterator<String> iterator = names.iterator();

                        while (iterator.hasNext()) {
                            String name = iterator.next();
                            if (name != null) {
                                // A query value replaces an extra that has the same key.
                                bundle.putString(name, uri.getQueryParameter(name));
                            }
                        }
                    }
                }
            }

            return bundle;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FaceSessionManager.getInstance().initAppContext(this);
        // Flags are applied right after super.onCreate, before any content is set.
        ViewUtils.applyWindowFlags(this.getWindow(), this.fullScreen, this.keepScreenOn, this.secureWindow);

        if (savedInstanceState != null) {
            if (TextUtils.equals(savedInstanceState.getString("FINISH_WITH_EXCEPTION"), "T")) {
                // Restored with an unchanged token: close instead of recreating the page
                if (token.equals(DeviceUtils.getLocaleTag())) {
                    // The event is flushed before finish, and the early return skips push, so this
                    // instance is never registered on ActivityStack.
                    RecordService.getInstance().recordEvent(4, "finishWithException");
                    RecordService.getInstance().flush(false);
                    finish();
                    return;
                }
                // Otherwise the token gets the marker and the current tag appended, e.g. "en-US"
                // becomes "en-USFINISH_WITH_EXCEPTIONfr-FR", so it no longer equals a plain locale
                // tag.
                token = token + "FINISH_WITH_EXCEPTION" + DeviceUtils.getLocaleTag();
            }
        }
        ActivityStack.getInstance().push(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, while onCreate pushes only once.
        ActivityStack.getInstance().addIfAbsent(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // pop also runs in finish, so one activity can be popped twice.
        ActivityStack.getInstance().pop(this);
        LanguageManager.reset();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending RecordService events are flushed each time the activity leaves the foreground.
        RecordService.getInstance().flush(false);
    }

    /**
     * Empty by default. It runs after every permission result, with an empty list when everything
     * was granted.
     */
    public void onPermissionsDenied(List<String> deniedPermissions) {
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The decision uses the current permission state rather than grantResults.
        final List<String> missingPermissions = getMissingPermissions();
        // Success is logged only for request code 1024 with nothing missing; any other request
        // code is logged as not granted.
        if (requestCode == 1024 && missingPermissions.size() <= 0) {
            RecordService.getInstance().recordEvent(4, "androidPermission",
                    "status", "permissions granted, after user comfirm, enter sdk",
                    "android_sdk", String.valueOf(Build.VERSION.SDK_INT));
        } else {
            RecordService.getInstance().recordEvent(4, "androidPermission",
                    "status", "permissions not granted after user confirm, exit sdk",
                    "android_sdk", String.valueOf(Build.VERSION.SDK_INT));
        }
        onPermissionsDenied(missingPermissions);
    }

    @Override
    public final void finish() {
        super.finish();
        ActivityStack.getInstance().pop(this);
    }
}
