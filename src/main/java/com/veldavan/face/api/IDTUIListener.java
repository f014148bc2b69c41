package com.veldavan.face.api;

import android.app.Activity;

import java.util.List;

/**
 * A host app's hooks into the SDK's UI: alert texts, the permission prompt and the scan page's
 * close button.
 */
public interface IDTUIListener {
    String onAlertTitle(String title);

    String onAlertMessage(String msg);

    String onAlertOKButton(String btn);

    String onAlertCancelButton(String btn);

    /** Returns true when the listener showed its own prompt for the permissions asked. */
    boolean onPermissionRequest(Activity activity, List<String> permissions, String flow);

    boolean onIsPageScanCloseImageLeft();

    int onPageScanCloseImage();
}
