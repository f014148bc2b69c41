/*
 * Hosts a Tencent TextureMapView as a Flutter platform view and connects it to Dart over a
 * MethodChannel of its own, named after the view id. Dart calls arrive in onMethodCall and go
 * either to the camera, zoom and location helpers here or to the polygon, polyline and marker
 * controllers, which share the same map, channel and density. Map events (tap, camera move, marker
 * tap) go back to Dart through invokeMethod. The host lifecycle drives the mapView start, resume,
 * pause and stop calls and the orientation sensor registration, while dispose tears everything
 * down once behind the disposed flag. The init order matters, because listeners and overlay
 * controllers capture tencentMap when they are created.
 */
package com.evsator.nncx.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Process
import android.view.View

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.tencent.map.geolocation.TencentLocationUtils
import com.tencent.tencentmap.mapsdk.maps.CameraUpdate
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer
import com.tencent.tencentmap.mapsdk.maps.TencentMapOptions
import com.tencent.tencentmap.mapsdk.maps.TextureMapView
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.evsator.nncx.tencent_map.TencentMapPlugin
import com.evsator.nncx.utils.LogUtil

import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class TencentMapController(
    private val id: Int,
    private val context: Context,
    private val flutterLoader: FlutterLoader,
    messenger: BinaryMessenger?,
    lifecycleProvider: LifecycleProvider,
    private val options: TencentMapOptions,
    var builder: TencentMapBuilder
) : TencentMapOptionsSink, DefaultLifecycleObserver,
    ActivityPluginBinding.OnSaveInstanceStateListener, PlatformView, MethodChannel.MethodCallHandler,
    TencentMap.OnMapLoadedCallback, TencentMapListener {
    companion object{
        private const val TAG = "TencentMapController"
    }

    /**
     * Both are set to null by destroyMapViewIfNecessary, so every later access goes through ?. and
     * becomes a no-op.
     */
    private var mapView: TextureMapView? = null
    private var tencentMap: TencentMap? = null

    private var methodChannel: MethodChannel? = null
    /**
     * Completed by onMapLoaded and then cleared, so it is answered at most once.
     */
    private var mapReadyResult: MethodChannel.Result? = null
    private val lifecycleProvider: LifecycleProvider

    /**
     * Set once in dispose; the lifecycle callbacks check it so they never call into a torn-down
     * view.
     */
    private var disposed = false
    private var isMyLocationEnable: Boolean = false
    /**
     * Receives location and orientation sensor events; it is replaced, and the old one
     * unregistered, on each successful isMyLocationEnable call.
     */
    private var locationSource: TencentMapLocationSource? = null
    private var sensorManager: SensorManager? = null
    private var orientation: Sensor? = null
    /**
     * dp-to-pixel factor, passed to the overlay controllers and Convert.toCameraUpdate.
     */
    private val density: Float
    private lateinit var  markerController: MarkerController
    private lateinit var  polylineController: PolylineController
    private lateinit var polygonController: PolygonController

    init {
        LogUtil.i(TAG, " init")
        TencentMapInitializer.setAgreePrivacy(true)
        mapView = TextureMapView(context, options)
        tencentMap = mapView?.getMap(options)
        // Hides the my-location button and turns off rotate and tilt gestures; the logo is scaled
        // to 70%.
        tencentMap?.uiSettings?.let {
            it.setLogoPosition(1)
            it.setLogoScale(0.7f)
            it.setMyLocationButtonEnabled(false)
            it.setRotateGesturesEnabled(false)
            it.setTiltGesturesEnabled(false)
        }
        density = context.resources.displayMetrics.density
        // The channel name is VIEW_TYPE, an underscore and the view id, so id 3 gets its own
        // VIEW_TYPE_3 channel; a null messenger throws here.
        methodChannel = MethodChannel(messenger!!, TencentMapPlugin.VIEW_TYPE + "_" + id).apply {
            setMethodCallHandler(this@TencentMapController)
        }
        this.lifecycleProvider = lifecycleProvider
        // Throws if the provider returns no lifecycle; otherwise lifecycle events reach onStart,
        // onPause and the other overrides below.
        lifecycleProvider.getLifecycle()!!.addObserver(this)

        //添加监听
        setMapListener(this)

        // permission
        isMyLocationEnable(builder.isMyLocationEnable)

        //region 覆盖物的操作控制器
        polygonController = PolygonController(context,tencentMap,methodChannel!!,density)
        // These are lateinit and must be assigned before any onMethodCall or clearAllOverlays
        // reaches them.
        polylineController = PolylineController(context,tencentMap,methodChannel!!,density)
        markerController = MarkerController(context,tencentMap,methodChannel!!,density)

    }

    /**
     * Returns null once the view has been destroyed.
     */
    override fun getView(): TextureMapView? {
        return mapView
    }

    override fun onCreate(owner: LifecycleOwner) {
        LogUtil.i(TAG, "onCreate =======")
    }

    override fun onInputConnectionLocked() {
        // This is a no-op.
    }

    override fun onInputConnectionUnlocked() {
        // This is a no-op.
    }

    override fun onFlutterViewAttached(flutterView: View) {
        super.onFlutterViewAttached(flutterView)
    }

    override fun onFlutterViewDetached() {
        super.onFlutterViewDetached()
    }

    private fun destroyMapViewIfNecessary() {
        mapView?.onDestroy()
        mapView = null
        tencentMap = null
    }

    override fun setLocationStyle(style: LocationStyle) {}

    override fun onSaveInstanceState(bundle: Bundle) {

    }

    override fun onRestoreInstanceState(bundle: Bundle?) {

    }

    /**
     * Idempotent. The sensor is stopped first, the handler is detached so no further Dart calls
     * arrive, and the map listeners are unhooked before the view is destroyed.
     */
    override fun dispose() {
        LogUtil.i(TAG, "dispose =======")
        if (disposed) {
            return
        }
        disposed = true
        sensorManager?.unregisterListener(locationSource)
        methodChannel!!.setMethodCallHandler(null)
        setMapListener(null)
        destroyMapViewIfNecessary()
        lifecycleProvider.getLifecycle()?.removeObserver(this)
    }


    /**
     * A null update, such as one Convert could not build, is ignored; the caller still replies
     * success.
     */
    private fun moveCamera(update: CameraUpdate?) {
        update ?: return
        tencentMap?.moveCamera(update)
    }

    private fun animateCamera(update: CameraUpdate?) {
        update ?: return
        tencentMap?.animateCamera(update)
    }

    /**
     * Replies 0f when the map is gone, otherwise the current camera zoom.
     */
    private fun returnZoomLevel(result: MethodChannel.Result) {

        if (tencentMap == null) {
            result.success(0f)
            return
        }
        result.success(tencentMap!!.cameraPosition.zoom)

    }

    /**
     * 设置地图中心点在屏幕中的比例位置
     */
    private fun setCameraCenterProportion(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Missing x or y defaults to 0.5 (screen centre) and missing moveMap to true; the reply is
        // success even without a map.
        if (tencentMap != null) {
            val x: Float = call.argument<Double>("x")?.toFloat() ?: 0.5f
            val y: Float = call.argument<Double>("y")?.toFloat() ?: 0.5f
            val dispatchChange: Boolean = call.argument("moveMap") ?: true
            tencentMap?.setCameraCenterProportion(x, y, dispatchChange)
        }
        result.success(null)
    }

    fun setPadding(top:Float,left:Float,bottom:Float,right:Float){
        // Converts dp to pixels and truncates: with density 3, top 10.5 gives 31. The values are
        // passed in left, top, right, bottom order.
        tencentMap?.setPadding((left * density).toInt(),(top * density).toInt(),(right * density).toInt(),(bottom  * density).toInt())
    }

    /**
     * Clears the SDK overlays and then each controller's own records; it replies true even when no
     * map exists.
     */
    private fun clearAllOverlays(result: MethodChannel.Result) {
        if (tencentMap != null) {
            tencentMap!!.clearAllOverlays()
            polygonController.clear()
            markerController.clear()
            polylineController.clear()
        }
        result.success(true)
    }

    /**
     * 设置地图监听
     */
    private fun setMapListener(controller: TencentMapController?) {
        // Passing null detaches all four listeners, which dispose relies on.
        tencentMap?.also {
            it.setOnMapClickListener(controller)
            it.addOnMapLoadedCallback(controller)
            it.setOnCameraChangeListener(controller)
            it.setOnMarkerClickListener(controller)
        }

    }

    /**
     * 设置是否开启定位
     * **/
    override fun isMyLocationEnable(enable: Boolean) {
        // Without fine or coarse permission nothing changes, not even the flag; the call only
        // logs.
        if (hasLocationPermission()) {
            isMyLocationEnable = enable
            tencentMap?.also {
               if (builder.mLocationStyle != null) {
                    it.setMyLocationStyle(builder.mLocationStyle!!.toMyLocationStyle())
                }
                // The previous source is unregistered before it is replaced, so the sensor stops
                // delivering to the old instance.
                sensorManager?.unregisterListener(locationSource)
                locationSource = TencentMapLocationSource(context, it)
                it.setLocationSource(locationSource)
                it.isMyLocationEnabled = isMyLocationEnable
                // 初始化sensorManager和orientation传感器
                sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
                orientation = sensorManager?.getDefaultSensor(Sensor.TYPE_ORIENTATION)
                // onPause removes this registration and onResume repeats it; nothing is registered
                // if the sensor manager or sensor is null.
                sensorManager?.registerListener(
                    locationSource, orientation,
                    SensorManager.SENSOR_DELAY_NORMAL
                ) // 第三个参数为灵敏度
            }
        } else LogUtil.i(TAG, "tencentMap has not location permission!!")
    }

    /**
     * True if either the fine or the coarse location permission is granted.
     */
    private fun hasLocationPermission(): Boolean {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    }

    /**
     * Checks against this process's pid and uid; a null permission throws
     * IllegalArgumentException.
     */
    private fun checkSelfPermission(
        permission: String?
    ): Int {
        if (permission == null) {
            throw IllegalArgumentException("permission is null")
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
    }

    override fun onMapClick(latLng: LatLng) {
        var arguments = HashMap<String, Any>(2)
        // The position is sent as JSON under "position" with the "map#onTap" event.
        arguments["position"] = Convert.latLngToJson(latLng)
        methodChannel!!.invokeMethod("map#onTap", arguments)
    }

    /**
     * Completes a pending result exactly once and drops the reference.
     */
    override fun onMapLoaded() {
        if (mapReadyResult != null) {
            mapReadyResult!!.success(null)
            mapReadyResult = null
        }
    }

    /**
     * Sent repeatedly while the camera moves; a null position sends nothing.
     */
    override fun onCameraChange(position: CameraPosition?) {
        position?.also {
            val arguments = HashMap<String, Any?>(2)
            arguments["position"] = Convert.cameraPositionToJson(it)
            methodChannel?.invokeMethod("camera#onMove", arguments)
        }
    }

    /**
     * Sent once the camera settles, as "camera#moveFinish" instead of "camera#onMove".
     */
    override fun onCameraChangeFinished(position: CameraPosition?) {
        position?.also {
            val arguments = HashMap<String, Any?>(2)
            arguments["position"] = Convert.cameraPositionToJson(it)
            methodChannel?.invokeMethod("camera#moveFinish", arguments)
        }
    }

    /**
     * Returns true for every click, including a null marker; the marker tag is cast to Int and
     * sent as markerId.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        marker?.also {
            val markerId = it.tag as Int
            methodChannel?.invokeMethod("marker#onTap", mapOf("markerId" to markerId))
        }
        return true
    }

    /**
     * Dispatches on the method name; any unknown name is answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        LogUtil.i(TAG, " MethodCall =====>  ${call.method}         arguments =======> ${call.arguments}")
        when (call.method) {
            /**
             * 设置地图中心点的比例位置
             */
            "camera#centerProportion" -> {
                setCameraCenterProportion(call, result)
            }

            "map#getZoomLevel" -> {
                returnZoomLevel(result)
            }
            "camera#move" -> {
                // Builds the update from the "cameraUpdate" argument, using density for any pixel
                // values.
                val cameraUpdate: CameraUpdate? =
                    Convert.toCameraUpdate(
                        call.argument("cameraUpdate"),
                        density
                    )
                moveCamera(cameraUpdate)
                result.success(null)
            }

            "camera#animate" -> {
                val cameraUpdate: CameraUpdate? =
                    Convert.toCameraUpdate(
                        call.argument("cameraUpdate"),
                        density
                    )

                animateCamera(cameraUpdate)
                result.success(null)
            }
            "map#clearAllOverlays" -> {
                clearAllOverlays(result)
            }
            "map#waitForMap" -> {
                // Replies only when the map exists; otherwise the result stays pending.
                if (tencentMap != null) {
                    result.success(null)
                }
            }
            "map#onResume" -> {
                mapView?.onResume()
                result.success(true)
            }
            "map#onPause" -> {
                mapView?.onPause()
                result.success(true)
            }
            "map#updateMyLocationStyle" -> {
                // Updates the builder's style and flag first ("isEnableMyLocation" defaults to
                // true), then reapplies them through isMyLocationEnable.
                Convert.interpretMyLocationStyle(context, call.argument("style"), builder)
                val enable: Boolean = call.argument("isEnableMyLocation") ?: true
                builder.isMyLocationEnable(enable)
                //重新设置定位风格
                isMyLocationEnable(builder.isMyLocationEnable)
                result.success(null)
            }
            "map#addPolygon" -> {
                polygonController.addPolygon(call,result)
            }

            "map#removePolygon" -> {
                polygonController.removePolygon(call,result)
            }
            "map#removeAllPolygon" -> {

                polygonController.removeAllPolygon(call,result)
            }

            //region 折线控制
            "map#addPolyline" ->{
                polylineController.addPolyline(call,result)
            }
            "map#removePolyline" -> {
                polylineController.removePolyline(call,result)
            }
            "map#removeAllPolyline" -> {
                polylineController.removeAllPolyline(call,result)
            }
            //endregion

            //region 标注控制

            "marker#addMarker" -> {
                markerController.addMarker(call,result)
            }
            "marker#removeAllMarker" ->{
                markerController.removeAllMarker(call,result)
            }

            "marker#removeMarker" -> {
                markerController.removeMarker(call,result)
            }

            "utils#distanceBetween" -> {
                // A missing coordinate defaults to 0.0, so an absent point is measured from
                // latitude 0, longitude 0.
                val aLat: Double = call.argument<Double>("aLat") ?: 0.0
                val aLng: Double = call.argument<Double>("aLng") ?: 0.0
                val bLat: Double = call.argument<Double>("bLat") ?: 0.0
                val bLng: Double = call.argument<Double>("bLng") ?: 0.0
                result.success(TencentLocationUtils.distanceBetween(aLat,aLng,bLat,bLng))
            }
            else -> result.notImplemented()
        }
    }


    override fun onStart(owner: LifecycleOwner) {
        LogUtil.i(TAG, "onStart =======")
        // Each lifecycle forwarder returns early once disposed.
        if (disposed) return
        mapView?.onStart()
    }

    override fun onStop(owner: LifecycleOwner) {
        LogUtil.i(TAG, "onStop =======")
        if (disposed) return
        mapView?.onStop()
    }

    override fun onResume(owner: LifecycleOwner) {
        LogUtil.i(TAG, "onResume =======")
        if (disposed) return
        // Re-registers the orientation listener that onPause removed.
        sensorManager?.registerListener(
            locationSource,
            orientation,
            SensorManager.SENSOR_DELAY_NORMAL
        ) // 第三个参数为灵敏度
        mapView?.onResume()
    }

    override fun onPause(owner: LifecycleOwner) {
        LogUtil.i(TAG, "onPause =======")
        if (disposed) return
        // Stops sensor delivery while paused.
        sensorManager?.unregisterListener(locationSource)
        mapView?.onPause()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        LogUtil.i(TAG, "onDestroy =======")
        // The observer is removed even when dispose already ran, so this callback does not fire
        // again.
        owner.lifecycle.removeObserver(this)
        if (disposed) {
            return
        }
        destroyMapViewIfNecessary()
        mapView?.onDestroy()
    }

}
