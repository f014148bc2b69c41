// Stand-in for the device-risk SDK's info manager: a per-process device token and a record of the risk events the session reports.
package com.alipay.zoloz.toyger;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public final class SgomInfoManager {
    private static String token = UUID.randomUUID().toString().replace("-", "");
    private static boolean simpleFlagsDetect = true;
    private static int events;

    public static void setSimpleFlagsDetect(boolean detect) {
        simpleFlagsDetect = detect;
    }

    /** Records the event and answers the id under which the device's risk info now stands. */
    public static synchronized String updateSgomInfo(int eventId, Object extra) {
        events++;
        Log.d("SgomInfoManager", "event " + eventId + " detect=" + simpleFlagsDetect);
        return token.substring(0, 16) + "-" + events;
    }

    /** A new attempt gets a new device token. */
    public static synchronized void updateToken() {
        token = UUID.randomUUID().toString().replace("-", "");
    }

    public static synchronized String getTokenResult(Context context) {
        return token;
    }
}
