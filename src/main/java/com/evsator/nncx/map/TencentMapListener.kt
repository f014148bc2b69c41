package com.evsator.nncx.map

import com.tencent.tencentmap.mapsdk.maps.TencentMap

/**
 * 腾讯地图监听器
 * **/
interface TencentMapListener: TencentMap.OnMapClickListener,
    TencentMap.OnCameraChangeListener, TencentMap.OnMarkerClickListener {
}
