/*
 * Keeps track of the polylines drawn on one map for calls that arrive over a Flutter method
 * channel, keyed by integer ids. addPolyline converts the options using the screen density, draws
 * the line and stores it under a new id from a shared counter. removePolyline and
 * removeAllPolyline take lines off the map and drop their entries. clear resets the counter and
 * the entries without calling remove on the lines.
 */
package com.evsator.nncx.map

import android.content.Context
import android.util.SparseArray

import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.Polyline

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PolylineController(
    private var context: Context,
    private var tencentMap: TencentMap? = null,
    private var channel: MethodChannel? = null,
    private var density: Float
) {

    /**
     * Holds the last id handed out. Ids start at 1 because getPolylineId increments before it
     * returns. Both reset paths set the counter back to 0, so later ids repeat earlier ones.
     */
    @Volatile
    @JvmField
    var polylineId: Int = 0

    private val polylineMap = SparseArray<Polyline>()

    fun addPolyline(call: MethodCall, result: MethodChannel.Result) {
        val polylineOptions =
            Convert.toPolylineOptions(call.argument<Map<String?, Any?>>("polylineOptions"), density)
        if (polylineOptions != null) {
            val polyline = tencentMap?.addPolyline(polylineOptions)
            val id = getPolylineId()
            polylineMap.put(id, polyline)
            // Unlike addPolygon, this replies with the bare id, for example 3.
            result.success(id)
        } else {
            result.success(null)
        }
    }

    fun clear() {
        polylineId = 0
        polylineMap.clear()
    }

    fun removeAllPolyline(call: MethodCall, result: MethodChannel.Result) {
        for (i in 0 until polylineMap.size()) {
            val polyline = polylineMap.valueAt(i)
            // Skips entries that are null or that the map already reports as removed.
            if (polyline != null && !polyline.isRemoved) {
                polyline.remove()
            }
        }

        this.polylineId = 0

        // Empties the array only after the loop, because the loop walks it by index.
        polylineMap.removeAtRange(0, polylineMap.size())

        result.success(null)
    }

    fun removePolyline(call: MethodCall, result: MethodChannel.Result) {
        val polylineId = Convert.toInt(call.argument<Any?>("polylineId"))
        // An unknown id is ignored and still gets success(null).
        if (this.polylineMap.indexOfKey(polylineId) >= 0) {
            this.polylineMap.get(polylineId)?.remove()
            this.polylineMap.delete(polylineId)
        }

        result.success(null)
    }

    private fun getPolylineId(): Int {
        polylineId += 1
        return polylineId
    }
}
