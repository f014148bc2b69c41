/*
 * Collects map settings through the options sink interface, then creates a TencentMapController
 * from them. The location flag and style are kept in public fields. build passes the options, the
 * padding and the builder itself to the new controller.
 */
package com.evsator.nncx.map

import android.content.Context
import android.graphics.Rect

import com.tencent.tencentmap.mapsdk.maps.TencentMapOptions
import com.evsator.nncx.utils.LogUtil

import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugin.common.BinaryMessenger

class TencentMapBuilder : TencentMapOptionsSink {

    private val options: TencentMapOptions = TencentMapOptions()

    /**
     * Nothing in this class changes the padding, so build applies zero on every side.
     */
    private var padding: Rect = Rect(0, 0, 0, 0)

    var isMyLocationEnable: Boolean = false

    var mLocationStyle: LocationStyle? = null

    override fun isMyLocationEnable(enable: Boolean) {
        this.isMyLocationEnable = enable
    }

    override fun setLocationStyle(style: LocationStyle) {
        this.mLocationStyle = style
    }


    fun build(id: Int, context: Context, flutterLoader: FlutterLoader, binaryMessenger: BinaryMessenger?, lifecycleProvider: LifecycleProvider): TencentMapController {
        LogUtil.i("TencentMapPlugin", "TencentMapBuilder   build")
        val tencentMapController = TencentMapController(id, context, flutterLoader, binaryMessenger, lifecycleProvider, options, this)
        // setPadding takes top, left, bottom, right in that order, which differs from Rect's left,
        // top, right, bottom.
        tencentMapController.setPadding(padding.top.toFloat(), padding.left.toFloat(), padding.bottom.toFloat(), padding.right.toFloat())
        return tencentMapController
    }
}
