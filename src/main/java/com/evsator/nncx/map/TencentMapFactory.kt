/*
 * Creates one TencentMapController per Flutter platform view, reusing the messenger and lifecycle
 * provider it was built with. Each create call decodes the creation parameters into a new
 * TencentMapBuilder, which then constructs the controller.
 */
package com.evsator.nncx.map

import android.content.Context

import com.evsator.nncx.utils.LogUtil

import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class TencentMapFactory(
    binaryMessenger: BinaryMessenger,
    lifecycleProvider: LifecycleProvider
) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    private var binaryMessenger: BinaryMessenger
    private var lifecycleProvider: LifecycleProvider
    init {
        this.binaryMessenger = binaryMessenger
        this.lifecycleProvider = lifecycleProvider
    }

    override fun create(
        context: Context,viewId: Int, args: Any?
    ): PlatformView {
        LogUtil.i("TencentMapPlugin", "TencentMapFactory   create")
        // A new loader and builder are made for each view, so no settings carry over between
        // views.
        val flutterLoader = FlutterLoader()
        val tencentMapBuilder = TencentMapBuilder()
        // Anything that is not a Map leaves the builder at its defaults.
        val creationParams = args as? Map<String?, Any?>
        if (null != creationParams) {
            //初始化我的位置图标
            Convert.interpretMyLocationStyle(context,creationParams["myLocationStyle"],tencentMapBuilder)
            // The flag is overridden only when the key holds a non-null value.
            if (null != creationParams["isEnableMyLocation"]) {
                tencentMapBuilder.isMyLocationEnable = Convert.toBoolean(
                    creationParams["isEnableMyLocation"]!!
                )
            }
        }
        return tencentMapBuilder.build(
            viewId,
            context,
            flutterLoader,
            binaryMessenger,
            lifecycleProvider
        )
    }
}
