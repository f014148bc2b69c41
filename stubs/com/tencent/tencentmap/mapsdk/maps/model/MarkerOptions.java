// Stand-in for the map SDK's MarkerOptions. The stand-in map draws nothing, so it keeps only what it
// and the app read: position, icon, alpha, visibility and z-index.
package com.tencent.tencentmap.mapsdk.maps.model;

public class MarkerOptions {
    private final LatLng position;
    private BitmapDescriptor icon;
    private float alpha = 1, zIndex;
    private boolean visible = true;

    public MarkerOptions(LatLng position) { this.position = position; }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions anchor(float u, float v) { return this; }

    public MarkerOptions rotation(float rotation) { return this; }

    public MarkerOptions draggable(boolean draggable) { return this; }

    public MarkerOptions level(int level) { return this; }

    public LatLng getPosition() { return position; }

    public BitmapDescriptor getIcon() { return icon; }

    public float getAlpha() { return alpha; }

    public boolean isVisible() { return visible; }

    public float getZIndex() { return zIndex; }
}
