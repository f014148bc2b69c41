// Stand-in for the map SDK's MyLocationStyle: how the my-location point would be drawn.
package com.tencent.tencentmap.mapsdk.maps.model;

public class MyLocationStyle {
    private BitmapDescriptor icon;
    private int myLocationType, fillColor, strokeWidth;

    public MyLocationStyle icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MyLocationStyle myLocationType(int type) {
        this.myLocationType = type;
        return this;
    }

    public MyLocationStyle fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    /**
     * This stub drops the colour; the map SDK keeps it for the accuracy circle's outline.
     */
    public MyLocationStyle strokeColor(int color) {
        return this;
    }

    public MyLocationStyle strokeWidth(int width) {
        this.strokeWidth = width;
        return this;
    }

    public BitmapDescriptor getIcon() { return icon; }

    public int getMyLocationType() { return myLocationType; }

    public int getFillColor() { return fillColor; }

    public int getStrokeWidth() { return strokeWidth; }
}
