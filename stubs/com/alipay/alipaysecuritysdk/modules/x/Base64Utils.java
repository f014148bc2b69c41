// Stand-in for the security SDK's Base64Utils: feature switches from GlobalConfig, records to the Android log.
package com.alipay.alipaysecuritysdk.modules.x;

import android.util.Log;
import com.alipay.alipaysecuritysdk.common.config.GlobalConfig;
import java.util.HashMap;
import java.util.TreeMap;

public final class Base64Utils {
    /** On when the settings file sets the feature's name to 1; a missing switch is off. */
    public static boolean isEnabled(FeatureSwitch feature) {
        return "1".equals(GlobalConfig.getGlobalSwitch(feature.name()));
    }

    public static void record(String module, String event, HashMap<String, String> stat) {
        Log.i("Base64Utils", module + "." + event + " " + new TreeMap<>(stat));
    }
}
