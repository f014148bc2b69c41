/*
 * Connects a Flutter method channel named flutter_tbit to the TbitManager singleton. When attached
 * to the engine, the plugin registers itself as the channel's handler and keeps the application
 * context. Each incoming call is routed by method name to a TbitManager function, which answers
 * through the same Result. The init call is the only path that builds the protocol adapter and
 * passes it, with the context, to TbitManager.init. The activity lifecycle callbacks only write
 * log lines.
 */
package com.evsator.tbit.flutter_tbit

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import packet.protocol.AdConfig

/** FlutterTbitPlugin */
class FlutterTbitPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity

  private lateinit var channel : MethodChannel
  private lateinit var context : Context
  /**
   * Null until the first init call; once it is set, later init calls do not create or register a
   * second adapter.
   */
  private var protocolAdapter: AdConfig? = null
  companion object {
      /**
       * Shared log tag, also used by every log line in TbitManager.
       */
      val TAG = FlutterTbitPlugin::class.java.simpleName
  }
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_tbit")
    channel.setMethodCallHandler(this)
    // Kept for isOpenBluetooth and init, which read it only when a channel call arrives after this
    // method has run.
    this.context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: Result) {


    when(call.method) {
        "startScan" -> {
            TbitManager.startScan(call, result)
        }
        "isConnect" -> {
            TbitManager.isConnect(call, result)
        }
        "isOpenBluetooth" -> {
            TbitManager.isOpenBluetooth(context, result)
        }
        "disConnect" -> {
            TbitManager.disConnect(call, result)
        }
        "connect" -> {
            TbitManager.connect(call, result)

        }
        "sendCommand" -> {
            TbitManager.commonCommand(call, result)

        }
        "init" -> {
            // Repeated init calls skip this block, so the adapter and TbitManager.init happen at
            // most once per plugin instance, yet every init call still gets 0.
            if(protocolAdapter == null) {
                protocolAdapter = SecretProtocolAdapter()
                TbitManager.init(context, protocolAdapter!!)
            }
            result.success(0)
        }
        else -> {
            // Unknown method names report notImplemented to the Dart side.
            result.notImplemented()
        }
    }

  }


  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops further channel calls from reaching this instance.
    channel.setMethodCallHandler(null)
  }


    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.i(TAG, "onAttachedToActivity:  ==========" )
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

    }

    override fun onDetachedFromActivity() {
        Log.i(TAG, "onDetachedFromActivity:  ==========" )
    }


}
