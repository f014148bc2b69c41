package io.flutter.plugins;

import io.flutter.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin registrant, as the flutter tool generates it from pubspec: each plugin is added
 * to the engine on its own, so one that fails to load does not keep the others out.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.evsator.tbit.flutter_tbit.FlutterTbitPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin flutter_tbit, com.evsator.tbit.flutter_tbit.FlutterTbitPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.evsator.nncx.tencent_map.TencentMapPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin tencent_map, com.evsator.nncx.tencent_map.TencentMapPlugin", e);
        }
    }
}
