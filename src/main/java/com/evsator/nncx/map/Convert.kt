package com.evsator.nncx.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.util.SparseArray

import com.tencent.tencentmap.mapsdk.maps.CameraUpdate
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions
import com.evsator.nncx.utils.LogUtil

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.loader.FlutterLoader

import java.util.Arrays

object Convert {
    private val TAG = "Convert"

    /**
     * Returns null for a null position; otherwise the target is encoded as a two-element
     * [latitude, longitude] list by latLngToJson, the same shape toLatLng reads back.
     */
    fun cameraPositionToJson(position: CameraPosition?): Any? {
        if (position == null)
            return null
        val json = HashMap<String, Any?>()
        json["bearing"] = position.bearing
        json["target"] = latLngToJson(position.target)
        json["tilt"] = position.tilt
        json["zoom"] = position.zoom
        return json
    }

    /**
     * Applies a style only when value is a map; a non-map value leaves builder untouched. Each key
     * that is present overrides one LocationStyle field, and missing keys keep its defaults, so
     * locationType stays 1 unless given.
     */
    fun interpretMyLocationStyle(context: Context, value: Any?, builder: TencentMapOptionsSink) {
        val map = toMap(value)
        val locationStyle = LocationStyle()
        if (map != null) {
            if (map["icon"] != null) {
                locationStyle.assetsIcon = toMappingAssets(toString(map["icon"]!!))
            }
            if (map["fillColor"] != null) {
                locationStyle.mFillColor = toInt(map["fillColor"])
            }
            if (map["strokeColor"] != null) {
                locationStyle.mStrokeColor = toInt(map["strokeColor"])
            }
            if (map["strokeWidth"] != null) {
                locationStyle.mStrokeWidth = toInt(map["strokeWidth"])
            }
            if (map["locationType"] != null)
                locationStyle.mLocationType = toInt(map["locationType"])
            builder.setLocationStyle(locationStyle)
        }
    }

    /**
     * Latitude comes first, matching toLatLng and toPoints, which read index 0 as latitude.
     */
    fun latLngToJson(latLng: LatLng): Any {
        return Arrays.asList<Any>(latLng.latitude, latLng.longitude)
    }

    fun pointToJson(point: Point): Map<String, Int> {
        val json = HashMap<String, Int>(2)
        json["x"] = point.x
        json["y"] = point.y
        return json
    }

    /**
     * Null becomes false; any non-Boolean value throws ClassCastException rather than being
     * coerced.
     */
    fun toBoolean(value: Any?): Boolean {
        return value as Boolean? ?: false
    }

    /**
     * Missing keys fall through to defaults: bearing, tilt and zoom become 0 via toFloat, and
     * target becomes null when absent or not a list.
     */
    fun toCameraPosition(value: Any?): CameraPosition? {
        val map = toMap(value) ?: return null
        val builder = CameraPosition.builder()
        builder.bearing(toFloat(map["bearing"]))
        builder.target(toLatLng(map["target"]))
        builder.tilt(toFloat(map["tilt"]))
        builder.zoom(toFloat(map["zoom"]))
        return builder.build()
    }

    /**
     * Expects a list whose first element names the update kind and whose remaining elements are
     * its arguments, e.g. ["zoomTo", 12.5] yields zoomTo(12.5f) and ["scrollBy", 10, 20] at
     * density 2 scrolls by 20 and 40 pixels. Null input returns null, a non-list fails at the !!
     * with a NullPointerException, and an unlisted name reaches the IllegalArgumentException
     * below.
     */
    fun toCameraUpdate(value: Any?, density: Float): CameraUpdate? {
        if (value == null) return null

        val list = toList(value)
        when (toString(list!![0]!!)) {
            "newCameraPosition" -> {
                return CameraUpdateFactory.newCameraPosition(
                    toCameraPosition(list[1])
                )
            }
            "newLatLng" -> {
                return CameraUpdateFactory.newLatLng(
                    toLatLng(list[1])
                )
            }
            "newLatLngBounds" -> {
                // The third element is padding in logical pixels, converted to whole device pixels
                // by truncation in toPixels.
                return CameraUpdateFactory.newLatLngBounds(
                    toLatLngBounds(list[1]),
                    toPixels(list[2]!!, density)
                )
            }
            "newLatLngZoom" -> {
                return CameraUpdateFactory.newLatLngZoom(
                    toLatLng(list[1]),
                    toFloat(list[2])
                )
            }
            "scrollBy" -> return CameraUpdateFactory.scrollBy(
                toFractionalPixels(list[1]!!, density),
                toFractionalPixels(list[2]!!, density)
            )
            "zoomBy" -> {
                // Without a third element zoomBy receives only the amount; with one, the [x, y]
                // focus point is scaled by density through the private toPoint overload.
                if (list.size == 2) {
                    return CameraUpdateFactory.zoomBy(toFloat(list[1]))
                }
                return CameraUpdateFactory.zoomBy(
                    toFloat(list[1]),
                    toPoint(list[2]!!, density)
                )
            }
            "zoomIn" -> return CameraUpdateFactory.zoomIn()
            "zoomOut" -> return CameraUpdateFactory.zoomOut()
            "zoomTo" -> return CameraUpdateFactory.zoomTo(toFloat(list[1]))
        }

        throw IllegalArgumentException("Cannot interpret $value as CameraUpdate")
    }

    /**
     * Accepts any Number, so integers sent over the channel are widened; null yields 0.0 and a
     * non-number throws ClassCastException.
     */
    fun toDouble(value: Any?): Double {
        val number = value as Number?
        return number?.toDouble() ?: 0.0
    }

    fun toFloat(value: Any?): Float {
        val number = value as Number?
        return number?.toFloat() ?: 0.0f
    }

    /**
     * Converts logical pixels to device pixels, e.g. 4 at density 2.5 gives 10.0; a null element
     * counts as 0.
     */
    private fun toFractionalPixels(
        value: Any,
        density: Float
    ): Float {
        return density * toFloat(value)
    }

    /**
     * Fractional numbers are truncated toward zero, e.g. 3.9 becomes 3.
     */
    fun toInt(value: Any?): Int {
        val number = value as Number?
        return number?.toInt() ?: 0
    }

    /**
     * A non-list returns null, but a list needs two non-null elements; a shorter list throws
     * IndexOutOfBoundsException.
     */
    fun toLatLng(value: Any?): LatLng? {
        val list = toList(value) ?: return null
        return LatLng(
            toDouble(list[0]!!),
            toDouble(list[1]!!)
        )
    }

    /**
     * Both corners go through toLatLng, so a corner that is not a list reaches the constructor as
     * null.
     */
    private fun toLatLngBounds(value: Any?): LatLngBounds? {
        if (value == null) {
            return null
        }
        val list = toList(value)
        return LatLngBounds(
            toLatLng(list!![0]),
            toLatLng(list[1])
        )
    }

    // Reads a list of [latitude, longitude] pairs, skipping empty entries.
    private fun toPoints(value: Any?): List<LatLng> {
        // A non-list value throws at the !!; entries that are not lists are skipped like empty
        // ones, but a one-element pair throws when index 1 is read.
        val list = toList(value)!!
        val points = ArrayList<LatLng>(list.size)
        for (item in list) {
            val pair = toList(item)
            if (pair != null && pair.isNotEmpty()) {
                points.add(LatLng(toDouble(pair[0]!!), toDouble(pair[1]!!)))
            }
        }
        return points
    }

    /**
     * Soft cast: any non-list, including null, yields null instead of throwing, and callers treat
     * that null as an absent value.
     */
    private fun toList(value: Any?): List<*>? {
        return value as? List<*>
    }

    private fun toMap(value: Any?): Map<*, *>? {
        return value as? Map<*, *>
    }

    /**
     * Finds the marker whose tag equals the markerId in a map argument by scanning every stored
     * marker, not by array key, so cost grows with the marker count. An id of 0, including a
     * missing id, returns null, since MarkerController hands out ids starting at 1.
     */
    fun toMarker(param: Any?, markers: SparseArray<Marker>): Marker? {
        val map = toMap(param) ?: return null
        val markerId = (toInt(map["markerId"]))
        if (markerId == 0) return null
        var marker: Marker?
        for (i in 0 until markers.size()) {
            marker = markers.valueAt(i)
            val id = marker.getTag() as Int?
            if (id != null && id == markerId) {
                return marker
            }
        }
        return null
    }

    /**
     * Returns null when param is not a map, lacks position, or position is not a list. iconAssets
     * wins over iconData when both are present; with neither, no icon is set. Missing numeric keys
     * default to 0 through toFloat and toInt, and missing draggable or visible default to false,
     * so visible must be sent as true to get a visible marker option.
     */
    fun toMarkerOptions(param: Any?, density: Float): MarkerOptions? {
        val source = toMap(param)

        var markerOptions: MarkerOptions? = null
        if (source != null) {
            LogUtil.i(TAG, "toMarkerOptions source ==== $source")
            val position = source["position"] ?: return null
            val latLng = toLatLng(position) ?: return null
            markerOptions = MarkerOptions(latLng)
            val iconAssets = source["iconAssets"]
            val iconData = source["iconData"]
            if (iconAssets != null) {
                markerOptions.icon(
                    BitmapDescriptorFactory.fromAsset(
                        toMappingAssets(
                            toString(iconAssets)
                        )
                    )
                )
            } else if (iconData != null) {
                // iconData must be a ByteArray of encoded image bytes; anything else throws
                // ClassCastException in toBitmapByByte.
                markerOptions.icon(
                    BitmapDescriptorFactory.fromBitmap(
                        toBitmapByByte(iconData)
                    )
                )
            }

            markerOptions.alpha(toFloat(source["alpha"]))

            markerOptions.anchor(toFloat(source["anchorU"]), toFloat(source["anchorV"]))

            markerOptions.rotation(toFloat(source["rotate"]))

            markerOptions.draggable(source["draggable"]?.let {
                toBoolean(
                    it
                )
            }?: false)

             markerOptions.visible(source["visible"]?.let {
                toBoolean(
                    it
                )
            }?: false)

            markerOptions.zIndex(toFloat(source["zIndex"]))

            markerOptions.level(toInt(source["level"]))

            LogUtil.i(TAG, "toMarkerOptions  ==== $source")
        }

        return markerOptions
    }

    /**
     * Entries with null values are dropped. A key that is not a String, or a value that is not a
     * map, throws ClassCastException.
     */
    fun toObjectMap(value: Any): Map<String, Any> {
        val objectMap = HashMap<String, Any>()
        val source = value as Map<*, *>
        val iterator = source.keys.iterator()
        // The loop exits only through the return once the key iterator is exhausted; an empty map
        // returns an empty result at once.
        while (true) {
            if (!iterator.hasNext()) {
                return objectMap
            }
            val key = iterator.next()
            val entryValue = source[key]
            if (null != entryValue) {
                objectMap[key as String] = entryValue
            }
        }
    }

    /**
     * Reads integer x and y from a map shaped like pointToJson output, with no density scaling; a
     * non-map fails at the !! and a missing or non-Int coordinate throws.
     */
    fun toPoint(value: Any?): Point {
        val x: Int = toMap(value)!!["x"] as Int
        val y: Int = toMap(value)!!["y"] as Int
        return Point(x, y)
    }

    /**
     * Returns null only when param is not a map. Missing zIndex, strokeWidth, strokeColor and
     * fillColor get explicit defaults, while clickable is left untouched when absent. strokeWidth
     * is scaled by density, and points entries that are not lists become null in toLatLng and are
     * dropped by filterNotNull.
     */
    fun toPolygonOptions(param: Any?, density: Float): PolygonOptions? {
        val source = toMap(param)

        var polygonOptions: PolygonOptions? = null
        if (source != null) {

            LogUtil.i(TAG, "toPolygonOptions source ==== $source")

            polygonOptions = PolygonOptions()

            source["zIndex"]?.let {
                polygonOptions.zIndex(
                    toInt(it)
                )
            } ?: kotlin.run {
                polygonOptions.zIndex(0)
            }

            source["strokeWidth"]?.let {
                polygonOptions.strokeWidth(
                    toFractionalPixels(it, density)
                )
            } ?: kotlin.run {
                polygonOptions.strokeWidth(0f)
            }

            source["strokeColor"]?.let {
                polygonOptions.strokeColor(
                    toInt(it)
                )
            } ?: kotlin.run {
                polygonOptions.strokeColor(Color.parseColor("#55ffffff"))
            }

            source["fillColor"]?.let {
                polygonOptions.fillColor(
                    toInt(it)
                )
            } ?: kotlin.run {
                polygonOptions.fillColor(Color.parseColor("#55ffffff"))
            }

            source["clickable"]?.let {
                polygonOptions.clickable(
                    toBoolean(it)
                )
            }

            // Absent level becomes 0 through toInt.
            polygonOptions.level(toInt(source["level"]))

            source["points"]?.let {
                toList(it)?.run {
                    polygonOptions.addAll(
                        map { x -> toLatLng(x) }
                            .filterNotNull()
                    )
                }
            }

            LogUtil.i(TAG, "toPolygonOptions  ==== $polygonOptions")

        }

        return polygonOptions
    }

    /**
     * Returns null only when param is not a map. Every styling key is applied unconditionally, so
     * an absent key becomes 0 or false, e.g. a missing width gives a zero width and a missing
     * visible sets visible to false. latlngs entries that are not lists are dropped.
     */
    fun toPolylineOptions(param: Any?, density: Float): PolylineOptions? {
        val source = toMap(param)

        var polylineOptions: PolylineOptions? = null
        if (source != null) {
            LogUtil.i(TAG, "toPolylineOptions source ==== $source")

            polylineOptions = PolylineOptions()

            polylineOptions.zIndex(
                    toInt(source["zIndex"]))

            // toFloat runs first because toFractionalPixels takes a non-null value; a missing
            // width thus arrives as 0f.
            polylineOptions.borderWidth(
                    toFractionalPixels(toFloat(source["borderWidth"]), density)
            )

            polylineOptions.borderColor(
                    toInt(source["borderColor"])
            )

            polylineOptions.level(toInt(source["level"]))

            polylineOptions.alpha(toFloat(source["alpha"]))

            polylineOptions.width(
                    toFractionalPixels(toFloat(source["width"]), density)
            )

            polylineOptions.visible(toBoolean(source["visible"]))

            polylineOptions.lineCap(toBoolean(source["lineCap"]))

            polylineOptions.color(
                toInt(source["color"])
            )

            polylineOptions.lineType(toInt(source["lineType"]))

            polylineOptions.clickable(source["clickable"]?.let {
                toBoolean(
                    it
                )
            }?: false)

            source["latlngs"]?.let {
                toList(it)?.run {
                    polylineOptions.addAll(
                        map { x -> toLatLng(x) }
                            .filterNotNull()
                    )
                }
            }

            LogUtil.i(TAG, "toPolylineOptions  ==== $polylineOptions")

        }

        return polylineOptions
    }

    /**
     * Truncates rather than rounds, e.g. 1.5 at density 3 gives 4.5 and then 4.
     */
    private fun toPixels(
        value: Any,
        density: Float
    ): Int {
        return toFractionalPixels(value, density).toInt()
    }

    /**
     * Reads an [x, y] list of logical pixels and scales each coordinate to device pixels; a
     * non-list fails at the !!.
     */
    private fun toPoint(
        value: Any,
        density: Float
    ): Point {
        val list: List<*>? = toList(value)
        return Point(
            toPixels(
                list!![0]!!,
                density
            ),
            toPixels(
                list[1]!!,
                density
            )
        )
    }

    /**
     * A non-String value throws ClassCastException.
     */
    private fun toString(value: Any): String {
        return (value as String?) ?: ""
    }

    private fun toBitmapByByte(value: Any?): Bitmap {
        val bytes = value as ByteArray
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Converts a Flutter asset path into the lookup key of that asset in the app package, the form
     * BitmapDescriptorFactory.fromAsset expects, and LocationStyle passes it to fromAsset too.
     */
    fun toMappingAssets(flutterAssetName: String): String {
        val flutterLoader: FlutterLoader = FlutterInjector.instance().flutterLoader()
        return flutterLoader.getLookupKeyForAsset(flutterAssetName)
    }
}
