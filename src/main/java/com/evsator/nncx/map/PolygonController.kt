/*
 * Keeps track of the polygons drawn on one map for calls that arrive over a Flutter method
 * channel, keyed by integer ids. addPolygon converts the options using the screen density, draws
 * the polygon and stores it under a new id from a shared counter. removePolygon and
 * removeAllPolygon take polygons off the map and drop their entries. clear resets the counter and
 * the entries without touching the map.
 */
package com.evsator.nncx.map

import android.content.Context
import android.util.SparseArray

import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.Polygon

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PolygonController(
    private var context: Context,
    private var tencentMap: TencentMap? = null,
    private var channel: MethodChannel? = null,
    private var density: Float
) {

    /**
     * Holds the last id handed out. Ids start at 1 because getPolygonId increments before it
     * returns. Both reset paths set the counter back to 0, so later ids repeat earlier ones.
     */
    @Volatile
    @JvmField
    var polygonId: Int = 0

    private val polygonMap = SparseArray<Polygon>()

    fun addPolygon(call: MethodCall, result: MethodChannel.Result) {
        val polygonOptions =
            Convert.toPolygonOptions(call.argument<Map<String?, Any?>>("polygonOptions"), density)
        if (polygonOptions != null) {
            val polygon = tencentMap?.addPolygon(polygonOptions)
            val id = getPolygonId()
            polygonMap.put(id, polygon)
            // The caller gets a map such as {"id": 3}, not a bare number.
            result.success(mapOf("id" to id))
        } else {
            // Options that could not be converted use no id and draw nothing.
            result.success(null)
        }
    }

    fun clear() {
        polygonId = 0
        polygonMap.clear()
    }

    fun removeAllPolygon(call: MethodCall, result: MethodChannel.Result) {
        for (i in 0 until this.polygonMap.size()) {
            val polygon = this.polygonMap.valueAt(i)
            // Skips entries that are null or that the map already reports as removed.
            if (polygon != null && !polygon.isRemoved) {
                polygon.remove()
            }
        }

        this.polygonId = 0

        // Empties the array only after the loop, because the loop walks it by index.
        polygonMap.removeAtRange(0, polygonMap.size())

        result.success(null)
    }

    fun removePolygon(call: MethodCall, result: MethodChannel.Result) {
        val polygonId = Convert.toInt(call.argument<Any?>("polygonId"))
        // An unknown id is ignored and still gets success(null).
        if (this.polygonMap.indexOfKey(polygonId) >= 0) {
            this.polygonMap.get(polygonId)?.remove()
            this.polygonMap.delete(polygonId)
        }

        result.success(null)
    }

    private fun getPolygonId(): Int {
        polygonId += 1
        return polygonId
    }
}
