/*
 * Flutter plugin entry point. On engine attach it registers the location plugin and a map view
 * factory. That factory's lifecycle provider reads the activity lifecycle kept in a field, which
 * is set on activity attach and cleared on detach, so a map asking while no activity is attached
 * gets null. Engine detach releases LocationManager and unregisters the location plugin.
 * registerWith serves the older registrar path and registers only the view factory.
 */
package com.evsator.nncx.tencent_map

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.evsator.nncx.location.FlutterLocationPlugin
import com.evsator.nncx.location.LocationManager
import com.evsator.nncx.map.LifecycleProvider
import com.evsator.nncx.map.ProxyLifecycleProvider
import com.evsator.nncx.map.TencentMapFactory
import com.evsator.nncx.utils.LogUtil

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter
import io.flutter.plugin.common.PluginRegistry

/**
 * 腾讯地图入口
 */
class TencentMapPlugin : FlutterPlugin, ActivityAware {

    /**
     * Shared with every map view through the provider, which reads it on each call, so views see
     * reattachments and detaches as they happen.
     */
    private var lifecycle: Lifecycle? = null

    //定位插件
    private var locationPlugin: FlutterLocationPlugin? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        LogUtil.i(TAG, "onAttachedToActivity")
        lifecycle = FlutterLifecycleAdapter.getActivityLifecycle(binding)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        LogUtil.i(TAG, "onAttachedToEngine")
        locationPlugin = FlutterLocationPlugin().also {
            it.register(flutterPluginBinding)
        }
        // The provider returns this field's current value each time it is asked; no value is
        // captured here.
        flutterPluginBinding.platformViewRegistry.registerViewFactory(VIEW_TYPE,
                TencentMapFactory(flutterPluginBinding.binaryMessenger, object : LifecycleProvider {
                    override fun getLifecycle(): Lifecycle? {
                        return this@TencentMapPlugin.lifecycle
                    }
                }))
    }

    override fun onDetachedFromActivity() {
        lifecycle = null
        LogUtil.i(TAG, "onDetachedFromActivity")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        LogUtil.i(TAG, "onDetachedFromEngine")
        // The location manager is released before the channel plugin is unregistered; the
        // locationPlugin reference itself is kept.
        LocationManager.release()
        locationPlugin?.unregister()
    }

    /**
     * A configuration change runs as a full detach and then a reattach, so the lifecycle is null
     * between the two calls.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    companion object {
        val TAG: String = "TencentMapPlugin"
        val VIEW_TYPE = "plugins.flutter.io/tencent_maps"

        /**
         * Returns without registering anything when there is no activity; unlike the engine path,
         * it does not set up the location plugin.
         */
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val activity = registrar.activity() ?: return
            // An activity that owns a lifecycle hands it over directly; any other activity is
            // wrapped in ProxyLifecycleProvider.
            if (activity is LifecycleOwner) {
                LogUtil.i(TAG, "registerWith LifecycleOwner")
                registrar.platformViewRegistry().registerViewFactory(VIEW_TYPE,
                        TencentMapFactory(registrar.messenger(), object : LifecycleProvider {
                            override fun getLifecycle(): Lifecycle {
                                return activity.lifecycle
                            }
                        }))
            } else {
                LogUtil.i(TAG, "registerWith =======")
                registrar.platformViewRegistry().registerViewFactory(VIEW_TYPE,
                        TencentMapFactory(registrar.messenger(), ProxyLifecycleProvider(activity)))
            }
        }
    }




}
