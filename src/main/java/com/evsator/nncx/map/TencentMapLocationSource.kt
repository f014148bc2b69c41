/*
 * Feeds a Tencent map's my-location layer. Once the map calls activate with its listener, it
 * requests Tencent location updates and forwards each successful fix as an Android Location.
 * Sensor events store a heading, which fills in fixes that lack one and is also pushed onto the
 * map's current location, at most once per throttle interval. deactivate drops the listener and
 * stops the updates, so nothing is forwarded before activate or after deactivate.
 */
package com.evsator.nncx.map

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.location.Location

import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import com.tencent.tencentmap.mapsdk.maps.LocationSource
import com.tencent.tencentmap.mapsdk.maps.TencentMap

class TencentMapLocationSource(
        var context: Context,
        var tencentMap: TencentMap?
) : LocationSource, TencentLocationListener, SensorEventListener {

    private var mapCallback: LocationSource.OnLocationChangedListener? = null
    /**
     * Heading taken from the sensor event's first value; it stays 0 until the first sensor event
     * arrives.
     */
    private var bearing: Float = 0f
    private var lastTime:Long = 0
    // minimum interval between handled sensor events, in milliseconds
    private val TIME_SENSOR = 20 * 1

    override fun onStatusUpdate(name: String?, status: Int, desc: String?) {

    }

    override fun onLocationChanged(tencentLocation: TencentLocation?, errorCode: Int, reason: String?) {
        // Only error code 0 counts as a fix, and nothing is sent while the source is inactive.
        if (errorCode == 0 && mapCallback != null && tencentLocation != null) {
            val mapLocation = Location(tencentLocation.provider)
            mapLocation.latitude = tencentLocation.latitude //纬度
            mapLocation.longitude = tencentLocation.longitude //经度
            mapLocation.accuracy = tencentLocation.accuracy   //精度
            // A bearing of exactly 0 is treated as missing and replaced by the sensor heading, so
            // a fix facing true north also takes the sensor value.
            mapLocation.bearing = if (tencentLocation.bearing == 0f) bearing else tencentLocation.bearing
            mapCallback?.onLocationChanged(mapLocation)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {


    }

    override fun onSensorChanged(event: SensorEvent?) {
        val nowTime = System.currentTimeMillis()

        // Events that arrive within 20 ms of the last forwarded one are dropped before the event
        // is read.
        if (nowTime - lastTime < TIME_SENSOR) return

        // The heading is stored even when the branch below does not run, so a later fix can still
        // use it.
        bearing = event!!.values[0]

        if (mapCallback != null && tencentMap != null && !tencentMap!!.isDestroyed) {

            val location = tencentMap!!.myLocation

            if (location != null) {
                location.bearing = bearing
                mapCallback?.onLocationChanged(location)
            }

            // The throttle clock restarts only when this branch runs, so with no callback or map
            // every event updates the heading.
            lastTime = System.currentTimeMillis()
        }

    }

    override fun deactivate() {
        mapCallback = null
        TencentLocationManager.getInstance(context).removeUpdates(this)
    }

    override fun activate(listener: LocationSource.OnLocationChangedListener?) {
        this.mapCallback = listener
        TencentLocationManager.getInstance(context).requestLocationUpdates(TencentLocationRequest.create(), this)
    }

}
