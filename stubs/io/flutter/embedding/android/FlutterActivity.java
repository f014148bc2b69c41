// Stand-in for the Flutter embedding's FlutterActivity: an Activity and LifecycleOwner that builds a
// FlutterEngine, registers the app's plugins through GeneratedPluginRegistrant and binds them to itself.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterActivity extends Activity implements LifecycleOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Flutter, no FlutterView is created or set as content, so the activity shows
        // nothing of its own.
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        // This binding offers only the lifecycle; Flutter's also gives plugins the activity and
        // the result and permission listener hooks.
        flutterEngine.getPlugins().attachToActivity(new ActivityPluginBinding() {
            @Override public Object getLifecycle() { return lifecycle; }
        });
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    /** As Flutter does: finds the generated registrant by name and lets it add the plugins. */
    public void configureFlutterEngine(FlutterEngine engine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class).invoke(null, engine);
        } catch (Exception e) {
            Log.w("FlutterActivity", "Plugins could not be registered", e);
        }
    }

    public FlutterEngine getFlutterEngine() { return flutterEngine; }

    @Override
    public Lifecycle getLifecycle() { return lifecycle; }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        flutterEngine.getPlugins().detachFromActivity();
        flutterEngine.destroy();
        super.onDestroy();
    }
}
