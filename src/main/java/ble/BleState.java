package ble;

import android.bluetooth.BluetoothAdapter;

/**
 * Whether the device has a Bluetooth adapter, and whether it is on.
 */
public final class BleState {
    public static boolean isAvailable() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean isEnabled() {
        return isAvailable() && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }
}
