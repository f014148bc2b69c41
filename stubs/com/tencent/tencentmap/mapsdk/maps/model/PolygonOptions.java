// Stand-in for the map SDK's PolygonOptions. The stand-in map draws nothing, so it keeps only the
// points and colours and stroke width.
package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private float strokeWidth;
    private int strokeColor, fillColor;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    /**
     * This stub ignores zIndex, clickable and level, which the map SDK keeps for draw order and
     * taps.
     */
    public PolygonOptions zIndex(int zIndex) { return this; }

    public PolygonOptions clickable(boolean clickable) { return this; }

    public PolygonOptions level(int level) { return this; }

    public List<LatLng> getPoints() { return points; }

    public float getStrokeWidth() { return strokeWidth; }

    public int getStrokeColor() { return strokeColor; }

    public int getFillColor() { return fillColor; }
}
