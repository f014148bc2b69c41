/*
 * Bridges Flutter to the shared LocationManager. The "tencent_map" method channel takes init,
 * startLocation and stopLocation. Location fixes go back to Dart as maps on the "location_map"
 * event channel. register must run before any method call, because init reads the context it
 * stores. init must come before startLocation, or LocationManager returns without requesting. The
 * plugin subscribes itself to LocationManager, and a fix reaches Dart only while a listener holds
 * eventSink.
 */
package com.evsator.nncx.location

import android.content.Context
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.evsator.nncx.result.ChannelResult
import com.evsator.nncx.utils.LogUtil
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterLocationPlugin : MethodChannel.MethodCallHandler,
    TencentLocationListener,
    EventChannel.StreamHandler  {

    private val METHOD_TYPE_INIT = "init"
    private val METHOD_TYPE_START_LOCATION = "startLocation"
    private val METHOD_TYPE_STOP_LOCATION = "stopLocation"
    /**
     * Set by register; an init call before register throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private var channel: MethodChannel? = null
    private var locationChannel : EventChannel? = null
    private var eventSink: EventChannel.EventSink? = null


    /**
     * 开始获取用户当前定位
     * 如果只是获取一次用户当前定位信息时间间隔可以随意传
     * - once = true 时会获取一次定位信息之后停止
     *
     */
    private fun startLocation(call: MethodCall, result: MethodChannel.Result) {
        // 定位间隔
        val interval = call.argument<String>("interval")
        // 单次定位
        val once = call.argument<String>("once")
        LogUtil.i(
            "flutterLocationPlugin",
            "======== startLocation :  interval : $interval   once : $once"
        )
        // A non-numeric interval string makes toLong throw NumberFormatException. once is true
        // only for the exact string "true". For example, interval "5000" with once absent asks for
        // repeating updates every 5000.
        LocationManager.startLocation(
            interval?.toLong() ?: LocationManager.DEFAULT_INTERVAL,
            "true".equals(once),
            this
        )
        // Replies at once, before any fix; positions come later through the event channel.
        result.success(null)
    }


    private fun stopLocation(result: MethodChannel.Result) {
        // Cancels the shared request for every observer, not just this plugin, and unsubscribes
        // this plugin.
        LocationManager.stopLocation(this)
        result.success(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        LogUtil.i(
            "flutterLocationPlugin",
            "======== onMethodCall :  " + call.method
        )
        when (call.method) {
            METHOD_TYPE_INIT -> {
                LocationManager.init(context)
                result.success(null)
            }
            METHOD_TYPE_START_LOCATION -> {
                startLocation(call, result)
            }
            METHOD_TYPE_STOP_LOCATION -> {
                stopLocation(result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * 获取用户当前定位经纬度
     */
    override fun onLocationChanged(location: TencentLocation?, error: Int, reason: String?) {
        // Fixes that arrive while no Dart listener is attached are dropped, because eventSink is
        // null.
        eventSink?.success(ChannelResult(error, reason, location, 1).toLocationMap())
    }

    override fun onStatusUpdate(name: String?, status: Int, desc: String?) {

    }

    /**
     * The method channel is replaced on each call, but the event channel is created only once
     * until unregister clears it.
     */
    fun register(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "tencent_map")
        channel?.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        if (null == locationChannel) {
            locationChannel = EventChannel(flutterPluginBinding.binaryMessenger, "location_map")
            locationChannel?.setStreamHandler(this)
        }
    }

    /**
     * Ends the Dart stream and detaches both channels but leaves LocationManager's request and
     * observer list as they are.
     */
    fun unregister() {
        channel?.setMethodCallHandler(null)
        channel = null
        eventSink?.endOfStream()
        eventSink = null
        locationChannel?.setStreamHandler(null)
        locationChannel = null
    }

    /**
     * Further fixes are dropped until the next onListen.
     */
    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }
}
