// Stand-in for the Flutter engine's ActivityPluginBinding.
package io.flutter.embedding.engine.plugins.activity;

import android.os.Bundle;

public interface ActivityPluginBinding {
    /** The activity's androidx Lifecycle, opaque to plugins as in Flutter. */
    Object getLifecycle();

    interface OnSaveInstanceStateListener {
        void onSaveInstanceState(Bundle bundle);

        void onRestoreInstanceState(Bundle bundle);
    }
}
