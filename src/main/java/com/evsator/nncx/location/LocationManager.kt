package com.evsator.nncx.location

import android.content.Context
import android.os.Looper
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import com.evsator.nncx.utils.LogUtil
import java.util.ArrayList

/**
 * Wraps one TencentLocationManager and shares a single location request among any number of
 * listeners, passing every SDK callback on to each one. init must run first. startLocation
 * registers a listener and starts a request only if none is running. stopLocation cancels the
 * request for everyone and drops the given listener. release stops the request, clears all
 * listeners and requires a new init. The state flags are volatile, but the observer list is a
 * plain ArrayList.
 */
object LocationManager : TencentLocationListener {

    private val TAG = "LocationManager_XZ"
    /**
     * Null until init, and again after release, which makes startLocation a no-op.
     */
    private var mLocationManager: TencentLocationManager? = null

    @Volatile
    private var isInit = false
    @Volatile
    private var isStart = false
    /**
     * Records whether the running request is single-shot, so onLocationChanged knows to clear
     * isStart.
     */
    @Volatile
    private var isOnce = false

    /**
     * Listeners receive callbacks in the order they were added.
     */
    private var observers = ArrayList<TencentLocationListener>()

    /**
     * Interval used when a caller passes none, as FlutterLocationPlugin does for a missing
     * interval.
     */
    val DEFAULT_INTERVAL: Long = 3000

    override fun onLocationChanged(location: TencentLocation?, error: Int, reason: String?) {
        LogUtil.i(
            TAG,
            "======== onLocationChanged   error : $error   reason : $reason "
        )
        // A single request ends with its fix, so a later startLocation requests again.
        if (isOnce) isStart = false
        // Every observer gets each callback, including after a single fix has already ended the
        // request.
        for (observer in observers) {
            observer.onLocationChanged(location, error, reason)
        }
    }

    override fun onStatusUpdate(name: String?, status: Int, desc: String?) {
        for (observer in observers) {
            observer.onStatusUpdate(name, status, desc)
        }
    }

    /**
     * Stopping comes first so the SDK no longer calls back into this object before the manager
     * reference is dropped.
     */
    fun release() {
        LogUtil.i(TAG, "======== release")
        stopLocation(null)
        observers.clear()
        mLocationManager = null
        isInit = false
    }

    fun init(context: Context) {
        // Repeated calls only log; the context of the first call is the one kept.
        if (!isInit) {
            isInit = true
            TencentLocationManager.setUserAgreePrivacy(true)
            mLocationManager = TencentLocationManager.getInstance(context)
        }
        LogUtil.i(TAG, "=========   LocationManager  init")
    }

    /**
     * 开始定位，once 为 true 时只定位一次
     */
    fun startLocation(
        interval: Long? = DEFAULT_INTERVAL,
        once: Boolean? = false,
        listener: TencentLocationListener
    ) {
        // Before init or after release, the listener is not even registered.
        if (mLocationManager == null) {
            LogUtil.i(
                TAG, "======== startLocation error :  mLocationManager is null !!"
            )
            return
        }
        // The contains check keeps a listener from being added twice, so it gets one callback per
        // fix.
        if (!observers.contains(listener)) {
            observers.add(listener)
        }

        // Only one request runs at a time; a later call's interval and once are ignored until
        // stopLocation, or until a single request's fix.
        if (isStart) {
            LogUtil.i(
                TAG, "======== startLocation is start !!!"
            )
            return
        }
        isStart = true
        // A null once counts as false here.
        isOnce = once == true
        if (once!!) {
            // A single fresh fix is delivered to this object on the main looper.
            mLocationManager?.requestSingleFreshLocation(
                null,
                this,
                Looper.getMainLooper()
            )
        } else {
            // 实例化请求参数对象
            val request: TencentLocationRequest = TencentLocationRequest.create()
            // 设置请求周期
            request.setInterval(interval!!)
            //可选，设置定位请求级别
            request.setRequestLevel(3)
            //可选，设置是否允许使用 GPS
            request.setAllowGPS(true)
            //可选，设置是否需要返回室内定位的建筑物信息和楼层信息
            request.setIndoorLocationMode(true)
            //可选，设置是否需要获取传感器方向角
            request.setAllowDirection(true)
            // Periodic updates also go to this object, which passes them on to every observer.
            mLocationManager?.requestLocationUpdates(request, this)
        }
        LogUtil.i(
            TAG,
            "======== startLocation"
        )
    }

    /**
     * 停止获取定位
     */
    fun stopLocation(listener: TencentLocationListener?) {
        // The SDK is called only when a request is running, so a second stop just removes the
        // listener.
        if (isStart) {
            isStart = false
            mLocationManager?.removeUpdates(this)
        }
        LogUtil.i(
            TAG,
            "======== stopLocation"
        )
        // A null listener leaves the observer list unchanged.
        listener?.let { observers.remove(it) }
    }
}
