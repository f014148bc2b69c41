// Stand-in for the map SDK's Polygon: an overlay on the stand-in map (not drawn).
package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.List;

public class Polygon extends Overlay {
    public Polygon(List<Overlay> map) { super(map); }
}
