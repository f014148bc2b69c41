// Stand-in for the map SDK's TextureMapView: a plain view (nothing is rendered) holding one TencentMap.
// A tap on it (touch up) goes to the map, which reports it as a marker or map click.
package com.tencent.tencentmap.mapsdk.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class TextureMapView extends View {
    private final TencentMap map = new TencentMap(this);

    public TextureMapView(Context context, TencentMapOptions options) { super(context); }

    /** Null until the user has agreed to the privacy terms (TencentMapInitializer). */
    public TencentMap getMap(TencentMapOptions options) { return TencentMapInitializer.agreePrivacy ? map : null; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        map.loaded();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) map.tap(event.getX(), event.getY());
        return true;
    }

    // Nothing renders, so the view's own lifecycle has nothing to start or stop; destroy ends the map.
    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() { map.destroy(); }
}
