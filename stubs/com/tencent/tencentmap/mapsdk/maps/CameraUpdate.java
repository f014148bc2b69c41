// Stand-in for the map SDK's CameraUpdate: a change of a map's camera, made by CameraUpdateFactory.
package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import java.util.function.Function;

public final class CameraUpdate {
    final Function<TencentMap, CameraPosition> change;

    CameraUpdate(Function<TencentMap, CameraPosition> change) { this.change = change; }
}
