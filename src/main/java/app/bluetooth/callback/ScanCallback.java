package app.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

/**
 * Scan events: a scan starts, finds devices, then stops at its timeout or is canceled.
 */
public interface ScanCallback {
    void onDeviceFounded(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onScanStart();

    void onScanStop();

    void onScanCanceled();
}
