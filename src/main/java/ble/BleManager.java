/*
 * Holds at most one BluetoothGatt and turns its callback events into calls on the listener lists
 * of the inner Callbacks hub. Connection-state changes go to ConnectStateListeners and start
 * service discovery. The end of discovery goes to ConnectListeners, descriptor writes to
 * EnableListeners, characteristic writes to WriteListeners, and notifications to
 * CharacteristicListeners. setNotification and write only issue the request; their outcome arrives
 * later through the matching list.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import ble.gatt.CharacteristicListener;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import listener.ConnectListener;
import listener.ConnectStateListener;
import listener.EnableListener;
import listener.WriteListener;

/**
 * Owns the GATT link to one device and hands each GATT event to the listeners of its hub.
 */
public class BleManager implements BleSession {
    private Context context;
    private BluetoothGatt gatt;
    /**
     * Follows the latest connection state of the current link, and disconnect clears it.
     */
    private boolean connected;
    private Callbacks callbacks = new Callbacks();

    /**
     * The listener hub. listeners holds both ConnectStateListeners and CharacteristicListeners.
     */
    public final class Callbacks extends BluetoothGattCallback {
        /**
         * Copy-on-write lists: a dispatch iterates over a snapshot, so a listener added or removed
         * during an event takes effect from the next event.
         */
        public List<Object> listeners = new CopyOnWriteArrayList<>();
        public List<ConnectListener> connectListeners = new CopyOnWriteArrayList<>();
        public List<EnableListener> enableListeners = new CopyOnWriteArrayList<>();
        public List<WriteListener> writeListeners = new CopyOnWriteArrayList<>();

        /**
         * Only ConnectStateListeners come in through this method. CharacteristicListeners must be
         * added to listeners directly.
         */
        public void addListener(ConnectStateListener listener) {
            this.listeners.add(listener);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Events of a link already dropped are stale.
            if (gatt != BleManager.this.gatt) {
                return;
            }
            // Any state other than connected counts as not connected, STATE_DISCONNECTED for
            // example.
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            for (Object listener : this.listeners) {
                if (listener instanceof ConnectStateListener) {
                    ((ConnectStateListener) listener).onConnectResult(newState);
                }
            }
            // A connect attempt ends once the services are known.
            if (connected && !gatt.discoverServices()) {
                onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (ConnectListener listener : this.connectListeners) {
                listener.onAttemptFinished(status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Every descriptor write reaches every EnableListener, whatever descriptor it was.
            for (EnableListener listener : this.enableListeners) {
                listener.onResult(status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (WriteListener listener : this.writeListeners) {
                listener.onWriteResult(status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read from the characteristic when the callback runs.
            byte[] data = characteristic.getValue();
            for (Object listener : this.listeners) {
                if (listener instanceof CharacteristicListener) {
                    ((CharacteristicListener) listener).onCharacteristicChanged(characteristic, data);
                }
            }
        }
    }

    public BleManager(Context context) {
        this.context = context;
    }

    public Callbacks getCallbacks() {
        return this.callbacks;
    }

    /**
     * Opens a new link to the device, dropping the one before.
     */
    public void connect(BluetoothDevice device) {
        // The old link closes first, so only one link is open and its late events are dropped as
        // stale.
        disconnect();
        // autoConnect false makes one direct connection attempt.
        this.gatt = device.connectGatt(this.context, false, this.callbacks);
    }

    public void disconnect() {
        BluetoothGatt link = this.gatt;
        // The field is cleared before the link is closed, so events that the close raises are seen
        // as stale.
        this.gatt = null;
        if (link != null) {
            link.disconnect();
            link.close();
        }
        this.connected = false;
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * False when the request cannot be issued; the outcome comes to the EnableListeners.
     */
    public boolean setNotification(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, boolean enable) {
        BluetoothGattCharacteristic characteristic = find(serviceUuid, characteristicUuid);
        // find gives null without a link or a matching service and characteristic. The local
        // enable must succeed before the descriptor is written to the peer.
        if (characteristic == null || !this.gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return this.gatt.writeDescriptor(descriptor);
    }

    /**
     * False when the write cannot be issued; the outcome comes to the WriteListeners.
     */
    public boolean write(UUID serviceUuid, UUID characteristicUuid, byte[] value, boolean withResponse) {
        BluetoothGattCharacteristic characteristic = find(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return false;
        }
        // A default write is acknowledged by the peer, while a no-response write is not.
        characteristic.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(value);
        return this.gatt.writeCharacteristic(characteristic);
    }

    private BluetoothGattCharacteristic find(UUID serviceUuid, UUID characteristicUuid) {
        // Without a link, every lookup gives null, so setNotification and write return false.
        BluetoothGattService service = this.gatt == null ? null : this.gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }
}
