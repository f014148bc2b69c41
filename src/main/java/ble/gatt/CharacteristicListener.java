package ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives the bytes of each notification from the peer.
 */
public interface CharacteristicListener {
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] data);
}
