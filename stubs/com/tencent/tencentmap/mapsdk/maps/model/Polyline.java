// Stand-in for the map SDK's Polyline: an overlay on the stand-in map (not drawn).
package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.List;

public class Polyline extends Overlay {
    public Polyline(List<Overlay> map) { super(map); }
}
