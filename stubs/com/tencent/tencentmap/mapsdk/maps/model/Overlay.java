// Stand-in for what the map SDK's Marker, Polygon and Polyline share: each stays on its map until removed.
package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.List;

public abstract class Overlay {
    private final List<Overlay> map;
    private boolean removed;

    Overlay(List<Overlay> map) { this.map = map; }

    public void remove() {
        removed = true;
        map.remove(this);
    }

    public boolean isRemoved() { return removed; }
}
