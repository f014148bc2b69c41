// Stand-in for the map SDK's Marker: an overlay at a point, with a tag for its owner; taps can hit it.
package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.List;

public class Marker extends Overlay {
    private final MarkerOptions options;
    private Object tag;

    public Marker(MarkerOptions options, List<Overlay> map) {
        super(map);
        this.options = options;
    }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }

    public LatLng getPosition() { return options.getPosition(); }

    public boolean isVisible() { return options.isVisible(); }

    public float getZIndex() { return options.getZIndex(); }
}
