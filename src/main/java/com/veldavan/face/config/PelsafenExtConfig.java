package com.veldavan.face.config;

import android.os.Build;

import com.veldavan.face.log.RecordService;

import app.pelsafen.capture.FaceSessionManager;

/**
 * Checks of a protocol beyond its own validity: what a wish session needs, and a record of the
 * steps the stored protocol asks for.
 */
public final class PelsafenExtConfig {
    /**
     * "" when the session can go on. A wish session records and plays speech, which needs the
     * runtime audio permission of API 23 and up: older systems give Z1029.
     */
    public static String checkWishProtocol(WishConfig wishConfig, Protocol protocol, String protocolJson) {
        if (wishConfig == null) {
            return "";
        }
        if (Build.VERSION.SDK_INT < 23) {
            RecordService.getInstance().recordEvent(4, "wishProtocol", "sdk", String.valueOf(Build.VERSION.SDK_INT));
            return "Z1029";
        }
        return "";
    }

    /** Records which configs the stored protocol carries. */
    public static void checkProtocol() {
        ProtocolContent content = FaceSessionManager.getInstance().getProtocolContent();
        if (content != null) {
            RecordService.getInstance().recordEvent(2, "protocolSteps",
                    "client", String.valueOf(content.androidClientConfig != null),
                    "doc", String.valueOf(content.docConfig != null),
                    "oss", String.valueOf(content.dtOSSConfig != null),
                    "flows", String.valueOf(content.flows));
        }
    }
}
