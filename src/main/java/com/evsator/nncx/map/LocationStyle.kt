/*
 * Holds location-marker styling filled in by Convert.interpretMyLocationStyle and turns it into an
 * SDK MyLocationStyle on demand. Null fields are skipped, leaving those properties unset, while
 * the location type is always applied, defaulting to 1.
 */
package com.evsator.nncx.map

import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle

class LocationStyle {
    var mFillColor: Int? = null
    var mStrokeColor: Int? = null
    var assetsIcon: String? = null
    var mStrokeWidth: Int? = null
    var mLocationType: Int = 1

    fun toMyLocationStyle(): MyLocationStyle {
        val myLocationStyle = MyLocationStyle()
        assetsIcon?.let { myLocationStyle.icon(BitmapDescriptorFactory.fromAsset(it)) }
        myLocationStyle.myLocationType(mLocationType)

        mFillColor?.let { myLocationStyle.fillColor(it) }
        mStrokeColor?.let { myLocationStyle.strokeColor(it) }
        mStrokeWidth?.let { myLocationStyle.strokeWidth(it) }

        return myLocationStyle
    }
}
