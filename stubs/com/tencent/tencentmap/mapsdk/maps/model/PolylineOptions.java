// Stand-in for the map SDK's PolylineOptions. The stand-in map draws nothing, so it keeps only the
// points, colour, width and visibility.
package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private float width;
    private int color;
    private boolean visible = true;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * This stub ignores these eight options up to clickable, which the map SDK applies to drawing
     * and tapping the line.
     */
    public PolylineOptions zIndex(int zIndex) { return this; }

    public PolylineOptions borderWidth(float width) { return this; }

    public PolylineOptions borderColor(int color) { return this; }

    public PolylineOptions level(int level) { return this; }

    public PolylineOptions alpha(float alpha) { return this; }

    public PolylineOptions lineCap(boolean lineCap) { return this; }

    public PolylineOptions lineType(int type) { return this; }

    public PolylineOptions clickable(boolean clickable) { return this; }

    public List<LatLng> getPoints() { return points; }

    public float getWidth() { return width; }

    public int getColor() { return color; }

    public boolean isVisible() { return visible; }
}
