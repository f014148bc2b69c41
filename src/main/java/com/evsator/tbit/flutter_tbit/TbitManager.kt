/*
 * Runs the Bluetooth side of the plugin as a singleton: each public function takes a channel call,
 * reads its arguments, calls BleClient and replies through the given Result. A volatile isConnect
 * flag, shared across calls, blocks a second connect until disConnect clears it. startScan
 * compares each found device's serial number with a target, stores the match in BleClient and
 * stops scanning. commonCommand narrows integer arguments to bytes before sending them.
 */
package com.evsator.tbit.flutter_tbit

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import ble.BleClient
import app.ble.task.TaskCallback
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result
import packet.protocol.AdConfig
import app.bluetooth.callback.ScanCallback
import state.ConnectState
import util.BroadcastParser

object TbitManager {

    /**
     * Set on each connect attempt, whatever its outcome, and cleared only by disConnect; volatile
     * so a write on one thread is seen by others.
     */
    @Volatile
    private var isConnect = false

    private fun onConnectStatus(state: ConnectState) {
    }

    fun init(context: Context, protocolAdapter: AdConfig) {
        BleClient.init(context, protocolAdapter)
    }

    fun connect(call: MethodCall, result: Result) {
        Log.i(FlutterTbitPlugin.TAG, "connect:  ${call.arguments}")
        if(isConnect) {
            // -99 is the reply to a connect made while the flag is set, and BleClient.connect is
            // not called.
            result.success(-99)
            return
        }
        isConnect = true
        // sn and key are null when absent from the arguments; the callback's code is passed
        // straight back to Dart.
        BleClient.connect(call.argument("sn"), call.argument("key")) { code ->
            result.success(code)
        }
    }


    fun disConnect(call: MethodCall, result: Result) {
        Log.i(FlutterTbitPlugin.TAG, "disConnect:  ${call.arguments}")
        // The flag is cleared whether or not a device was connected, so the next connect can
        // proceed.
        isConnect = false
        BleClient.disconnect()
        result.success(null)
    }


    fun isOpenBluetooth(context: Context, result: Result) {
        Log.i(FlutterTbitPlugin.TAG, "openBluetooth:  ${context.packageName}")
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // A device with no Bluetooth adapter yields a null adapter, which is reported as false,
        // the same as a disabled adapter.
        val bluetoothAdapter = bluetoothManager.adapter ?: run {
            result.success(false)
            return
        }
        if (!bluetoothAdapter.isEnabled) {
            result.success(false)
            return
        }
        result.success(true)
    }

    fun commonCommand(call: MethodCall, result: Result) {
        Log.i(FlutterTbitPlugin.TAG, "isConnect:  ${call.arguments}")
        // Each Int keeps only its low 8 bits, so 300 becomes 44 and 200 becomes -56.
        val commandId = call.argument<Int>("commandId")?.toByte()
        val key = call.argument<Int>("key")?.toByte()
        val value = call.argument<Int>("value")?.toByte()
        // Any missing argument gives -1 without sending anything.
        if (commandId == null || key == null || value == null) {
            result.success(-1)
        } else {
            // The single value byte is sent as a one-element array, and the callback's code
            // becomes the reply.
            BleClient.sendCommand(commandId, key, arrayOf(value), TaskCallback { code ->
                result.success(code)
            })

        }

    }

    fun isConnect(call: MethodCall, result: Result) {
        Log.i(FlutterTbitPlugin.TAG, "isConnect:  ${call.arguments}")
        result.success(BleClient.isConnected())
    }


    fun startScan(call: MethodCall, result: Result) {
        Log.i(FlutterTbitPlugin.TAG, "startScan:  ${call.arguments}")
        val paramTimeout = call.argument<Double>("timeout")
        val targetSn = call.argument<String>("targetSn")
        // Captured by the scan callback so onScanStop can tell whether a device already matched.
        var isFind = false
        // Null, zero or negative values give 3000; any other value drops its fraction, so 2.9
        // becomes 2.
        val timeout: Long = if (paramTimeout == null || paramTimeout <= 0) 3000 else {
            paramTimeout.toLong()
        }
        BleClient.startScan(object : ScanCallback {
            override fun onDeviceFounded(device: BluetoothDevice, rssi: Int, broadcast: ByteArray) {
                // When the device advertises no name, the serial number is parsed from the
                // broadcast bytes.
                var serialNumber: String? = if (device.name == null) {
                    BroadcastParser.parseSerialNumber(broadcast)
                } else {
                    // Names containing this marker, with a non-empty address, get a serial built
                    // from the address; every other case falls back to the broadcast.
                    if (device.name.contains("XiaoanTech")) {
                        if (device.address.isNotEmpty()) {
                            // Build the serial number from "864" followed by the MAC address parts in reverse order
                            val builder = StringBuilder("864")
                            val parts: List<String> = device.address.split(":")
                            // For address parts A:B:C the loop appends C, B, then A, giving
                            // 864CBA.
                            for (i in parts.size - 1 downTo 0) {
                                builder.append(parts[i])
                            }
                            builder.toString()
                        } else {
                            BroadcastParser.parseSerialNumber(broadcast)
                        }
                    } else {
                        BroadcastParser.parseSerialNumber(broadcast)
                    }
                }

                Log.i(FlutterTbitPlugin.TAG, "onDeviceFounded:$serialNumber")
                // Null or blank serials are ignored, and only an exact match with targetSn ends
                // the search.
                if(serialNumber != null && !serialNumber.isBlank()) {
                    if(serialNumber == targetSn) {
                        // The matched device is stored under its serial in BleClient before the
                        // scan is stopped and true is returned.
                        BleClient.addDevice(serialNumber, device)
                        BleClient.stopScan()
                        isFind = true
                        result.success(true)
                    }
                }

            }

            override fun onScanStart() {
                Log.i(FlutterTbitPlugin.TAG, "onScanStart")
            }

            override fun onScanStop() {
                Log.i(FlutterTbitPlugin.TAG, "onScanStop")
                // false is sent only when no device has matched by the time the scan stops.
                if(!isFind) { result.success(false) }
            }

            // Cancellation sends no reply by itself.
            override fun onScanCanceled() {
                Log.i(FlutterTbitPlugin.TAG, "onScanCanceled")
            }
        }, timeout)
    }


}
