/*
 * Serves marker method-channel calls against one map, keeping each added marker in a SparseArray
 * keyed by an id that is also stored as the marker's tag. Ids come from a counter incremented
 * before use, so the first is 1, and Convert.toMarker relies on 0 never being assigned. clear and
 * removeAllMarker reset the counter, so ids repeat after a reset, but only removeAllMarker also
 * removes markers from the map. With no map attached, addMarker replies null.
 */
package com.evsator.nncx.map

import android.content.Context
import android.util.SparseArray

import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.Marker

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MarkerController(
    private var context: Context,
    private var tencentMap: TencentMap? = null,
    private var channel: MethodChannel? = null,
    private var density: Float
) {
    private val markers: SparseArray<Marker> = SparseArray()

    @Volatile
    @JvmField
    var markerId = 0

    fun addMarker(call: MethodCall, result: MethodChannel.Result) {
        val markerOptions =
            Convert.toMarkerOptions(call.argument("markerOptions"), density)
        val tencentMap = this.tencentMap
        if (null != tencentMap) {
            val marker: Marker = tencentMap.addMarker(markerOptions)
            val id = getMarkerId()
            marker.setTag(id)
            markers.put(id, marker)
            result.success(java.util.HashMap<Any, Any>().apply { this["markerId"] = id })
            return
        }
        result.success(null)
    }

    fun clear() {
        markers.clear()
        markerId = 0
    }

    fun removeAllMarker(call: MethodCall, result: MethodChannel.Result) {
        for (i in 0 until markers.size()) {
            markers.valueAt(i).remove()
        }
        markers.clear()
        markerId = 0

        result.success(true)
    }

    fun removeMarker(call: MethodCall, result: MethodChannel.Result) {

        val marker = Convert.toMarker(call.argument("marker"), markers)
        if (null != marker) {
            marker.remove()
            // The tag set in addMarker doubles as the array key, keeping the SparseArray in step
            // with the map.
            val id = marker.getTag() as Int?
            markers.remove(id!!)
            result.success(true)
        } else {
            result.success(false)
        }
    }

    private fun getMarkerId(): Int {
        markerId++
        return markerId
    }
}
