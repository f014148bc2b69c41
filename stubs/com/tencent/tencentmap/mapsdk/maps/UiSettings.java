// Stand-in for the map SDK's UiSettings: the stand-in map draws no logo or buttons and has only taps
// as gestures, so these settings change nothing.
package com.tencent.tencentmap.mapsdk.maps;

public class UiSettings {
    public void setLogoPosition(int position) {}

    public void setLogoScale(float scale) {}

    public void setMyLocationButtonEnabled(boolean enabled) {}

    public void setRotateGesturesEnabled(boolean enabled) {}

    public void setTiltGesturesEnabled(boolean enabled) {}
}
