// Stand-in for a vehicle lock in Bluetooth LE range, on Robolectric's Bluetooth shadows: it advertises its serial number (or carries it in its name and address), accepts GATT links, and answers each frame written to it with an ACK frame and a response frame carrying its code.
package lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import ble.BleClient;
import com.evsator.tbit.flutter_tbit.SecretProtocolAdapter;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The lock's side of the protocol. A frame is [0xAA, type 2 | 0x10 for an ACK, sequence, status,
 * payload length (2 bytes), CRC16 of the payload (2 bytes)] then the payload [command, 0, tag,
 * length, value...]. The key exchange (BleClient.AUTH_COMMAND) carries the key; the lock answers 0
 * when it matches and 1 otherwise, and answers every other command 0 once a key was taken, 1 before.
 */
public final class VehicleLock {
    private static final int DONE = 0;
    private static final int REFUSED = 1;

    private final String key;
    private final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;
    private boolean keyTaken;

    /**
     * Puts a lock with this serial number and key in range: every scan from now on finds it. A
     * named lock (such as "XiaoanTech") has no serial number in its advertising data: its serial
     * number is "864" and its address bytes last to first, so "864665544332211" has the address
     * 11:22:33:44:55:66.
     */
    public static VehicleLock inRange(String serialNumber, String key, String name) {
        return new VehicleLock(serialNumber, key, name);
    }

    private VehicleLock(String serialNumber, String key, String name) {
        this.key = key;
        int id = serialNumber.hashCode();
        StringBuilder address = new StringBuilder();
        for (int end = serialNumber.length(); name != null && end > 3; end -= 2) {
            address.append(serialNumber, end - 2, end).append(end > 5 ? ":" : "");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(name != null ? address.toString()
                : String.format("C0:DE:%02X:%02X:%02X:%02X", id >>> 24, (id >> 16) & 255, (id >> 8) & 255, id & 255));
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(name != null ? new byte[] {2, 0x01, 0x06} : advertising(serialNumber)), -60, SystemClock.elapsedRealtimeNanos()));
    }

    /** Flags, then the manufacturer-specific field: company id 0xFFFF and the masked serial number. */
    private static byte[] advertising(String serialNumber) {
        SecretProtocolAdapter settings = new SecretProtocolAdapter();
        byte[] serial = serialNumber.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < serial.length && i < settings.getMaxAdEncryptedCount(); i++) {
            serial[i] ^= settings.getAdKey()[i % settings.getAdKey().length];
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[] {2, 0x01, 0x06, (byte) (serial.length + 3), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, 0, 7);
        data.write(serial, 0, serial.length);
        return data.toByteArray();
    }

    private void accept(BluetoothGatt link) {
        BluetoothGattService service = new BluetoothGattService(BleClient.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleClient.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(BleClient.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(BleClient.DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        ShadowBluetoothGatt shadow = shadowOf(link);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        gatt = link;
        notify = notifyCharacteristic;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Air());
        radio.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Sits between the app's callback and the link: sees what the app writes, passes every event on. */
    private final class Air extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                keyTaken = false;
                notifying = false;
                received.reset();
            }
            app.onConnectionStateChange(link, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt link, int status) {
            app.onServicesDiscovered(link, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(link, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic characteristic, int status) {
            byte[] chunk = shadowOf(link).getLatestWrittenBytes();
            received.write(chunk, 0, chunk.length);
            takeFrames();
            app.onCharacteristicWrite(link, characteristic, status);
        }
    }

    private void takeFrames() {
        byte[] buffer = received.toByteArray();
        int start = 0;
        while (start < buffer.length && buffer[start] != (byte) 0xAA) start++;
        while (buffer.length - start >= 8 && buffer.length - start >= 8 + (((buffer[start + 4] & 255) << 8) | (buffer[start + 5] & 255))) {
            int end = start + 8 + (((buffer[start + 4] & 255) << 8) | (buffer[start + 5] & 255));
            answer(Arrays.copyOfRange(buffer, start, end));
            start = end;
        }
        received.reset();
        received.write(buffer, start, buffer.length - start);
    }

    private void answer(byte[] frame) {
        if ((frame[1] & 0x10) != 0) return;
        byte[] payload = Arrays.copyOfRange(frame, 8, frame.length);
        boolean intact = crc16(payload) == (((frame[6] & 255) << 8) | (frame[7] & 255));
        send(frame(0x10, intact ? 0 : 1, new byte[0]));
        if (!intact || payload.length < 4) return;
        if (payload[0] == BleClient.AUTH_COMMAND) {
            keyTaken = key.equals(new String(payload, 4, payload[3], StandardCharsets.UTF_8));
        }
        int code = keyTaken ? DONE : REFUSED;
        send(frame(0, 0, new byte[] {payload[0], 0, payload[2], 1, (byte) code}));
    }

    /** Each frame goes out in its own notification, after the write that asked for it. */
    private void send(byte[] frame) {
        radio.post(() -> {
            if (!notifying) return;
            notify.setValue(frame);
            app.onCharacteristicChanged(gatt, notify, frame);
        });
    }

    private static byte[] frame(int flags, int status, byte[] payload) {
        int crc = crc16(payload);
        byte[] frame = new byte[8 + payload.length];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) (2 | flags);
        frame[3] = (byte) status;
        frame[4] = (byte) (payload.length >> 8);
        frame[5] = (byte) payload.length;
        frame[6] = (byte) (crc >> 8);
        frame[7] = (byte) crc;
        System.arraycopy(payload, 0, frame, 8, payload.length);
        return frame;
    }

    /** CRC16 with polynomial 0x8408 (reflected), initial 0xFFFF, final inversion, bit by bit. */
    private static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 255;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return ~crc & 0xFFFF;
    }
}
