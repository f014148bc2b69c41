// Stand-in for the security SDK's StatsReporter: a call's stats go to the Android log.
package com.alipay.alipaysecuritysdk.modules.x;

import android.util.Log;
import java.util.HashMap;
import java.util.TreeMap;

public final class StatsReporter {
    public static void report(String module, String method, String status, HashMap<String, String> params) {
        Log.i("StatsReporter", module + "." + method + " status " + status + " " + new TreeMap<>(params));
    }
}
