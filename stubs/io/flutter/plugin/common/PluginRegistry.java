// Stand-in for the Flutter engine's v1 PluginRegistry.Registrar.
package io.flutter.plugin.common;

import android.app.Activity;
import io.flutter.plugin.platform.PlatformViewRegistry;

public interface PluginRegistry {
    interface Registrar {
        Activity activity();

        BinaryMessenger messenger();

        PlatformViewRegistry platformViewRegistry();
    }
}
