// Stand-in for the security SDK's SecLogs: its logger writes to the Android log.
package com.alipay.alipaysecuritysdk.modules.x;

import android.util.Log;

public final class SecLogs {
    public static final SecLogs logger = new SecLogs();

    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    public void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
