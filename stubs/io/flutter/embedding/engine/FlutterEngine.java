// Stand-in for the Flutter engine: no Dart VM, only its messenger, platform-view registry and plugins.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), messenger, platformViewRegistry));
    }

    public PluginRegistry getPlugins() { return plugins; }

    public BinaryMessenger getDartExecutor() { return messenger; }

    public PlatformViewRegistry getPlatformViewRegistry() { return platformViewRegistry; }

    /**
     * Only detaches plugins; Flutter's destroy also shuts down the Dart executor and native
     * engine.
     */
    public void destroy() { plugins.removeAll(); }
}
