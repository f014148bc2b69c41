/*
 * Keeps one process-wide Bluetooth LE client in static state, which init fills, so init must run
 * before any other call. Scans remember the device of each advertised serial number. connect looks
 * the lock up there, or scans for it, then queues the link chain on the GattConnection: connect,
 * enable notifications, send the key. Every command, the key included, goes through request. It
 * writes a TLV frame behind a CRC16 header and parks a Reply on the PacketFrameReader and the main
 * handler until the lock answers, the write fails or the timer fires.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ble.task.ConnectTask;
import app.ble.task.EnableNotifyTask;
import app.ble.task.TaskCallback;
import app.ble.task.WriteChunksTask;
import app.bluetooth.callback.ScanCallback;
import app.bluetooth.scan.DedupScanCallback;
import app.faceverify.FaceUtils;

import ble.frame.FrameFilter;
import ble.frame.PacketFrameReader;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import packet.protocol.AdConfig;
import packet.protocol.PacketCrc;
import packet.protocol.Packet;
import packet.protocol.PacketHeader;
import packet.protocol.TlvBuffer;
import util.BroadcastParser;

/**
 * The client of a vehicle lock over Bluetooth LE: finds it by serial number, connects, exchanges
 * the key, and sends one-byte commands, each answered by the lock with a result code.
 */
public final class BleClient {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, which the notify step writes so
     * the lock starts notifying.
     */
    public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The key exchange is a command like the others: the key's bytes under this tag.
     */
    public static final byte AUTH_COMMAND = 1;
    /**
     * The lock's answer to the key exchange carries its code under this same tag, because Reply
     * reads the entry under the key it was sent with.
     */
    public static final byte AUTH_TAG = 1;
    /**
     * A Reply that hears nothing within this time reports -3.
     */
    private static final long REPLY_TIMEOUT_MILLIS = 5000;
    /**
     * How long connect scans for an unknown serial number before it reports -3.
     */
    private static final long FIND_TIMEOUT_MILLIS = 5000;

    private static AdConfig adConfig;
    private static Handler handler;
    private static BleManager manager;
    private static GattConnection connection;
    private static PacketFrameReader reader;
    /**
     * Maps a serial number to its device. Scan results fill it when their record yields a serial
     * number, and addDevice fills it too; a later entry replaces an earlier one.
     */
    private static Map<String, BluetoothDevice> devices = new HashMap<>();
    /**
     * The platform callback of the running scan, or null when none runs. Its results are dropped
     * once this field no longer points at it.
     */
    private static android.bluetooth.le.ScanCallback scan;
    private static ScanCallback scanListener;
    private static Runnable scanTimeout;

    public static void init(Context context, AdConfig config) {
        adConfig = config;
        // A static table that request's crc16 reads, so frames built before init would have no
        // table.
        PacketCrc.crcTable = config.getPacketCrcTable();
        handler = new Handler(Looper.getMainLooper());
        manager = new BleManager(context.getApplicationContext());
        connection = new GattConnection(manager);
        reader = new PacketFrameReader(manager, connection);
        reader.setServiceUuid(SERVICE_UUID);
        reader.setCharacteristicUuid(NOTIFY_UUID);
        reader.setWriteCharacteristicUuid(WRITE_UUID);
    }

    public static AdConfig getAdConfig() {
        return adConfig;
    }

    /**
     * Reports each device once; the scan stops after timeoutMillis (onScanStop), or when stopScan
     * or another scan ends it.
     */
    public static void startScan(ScanCallback callback, long timeoutMillis) {
        // A running scan ends first and its listener hears onScanStop. If connect's lookup was
        // running, its caller gets -3.
        endScan();
        final ScanCallback listener = new DedupScanCallback(callback);
        BluetoothLeScanner scanner = BleState.isEnabled() ? BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() : null;
        listener.onScanStart();
        // With Bluetooth off there is no scanner, so the listener hears onScanStart and then
        // onScanStop at once, and no state is kept. For connect this means -3 right away.
        if (scanner == null) {
            listener.onScanStop();
            return;
        }
        scanListener = listener;
        scan = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Results that arrive after stop() cleared or replaced this callback are ignored.
                if (scan != this) {
                    return;
                }
                byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                String serialNumber = BroadcastParser.parseSerialNumber(record);
                // A device whose record yields no serial number is still reported to the listener
                // but is not remembered for connect.
                if (serialNumber != null) {
                    devices.put(serialNumber, result.getDevice());
                }
                listener.onDeviceFounded(result.getDevice(), result.getRssi(), record);
            }
        };
        scanTimeout = new Runnable() {
            @Override
            public void run() {
                endScan();
            }
        };
        // The timer ends the scan through endScan, so the listener hears onScanStop, not
        // onScanCanceled.
        handler.postDelayed(scanTimeout, timeoutMillis);
        scanner.startScan(scan);
    }

    /**
     * Cancels the scan: its callback hears onScanCanceled, never onScanStop.
     */
    public static void stopScan() {
        // Read before stop() clears the field.
        ScanCallback listener = scanListener;
        if (stop()) {
            listener.onScanCanceled();
        }
    }

    private static void endScan() {
        ScanCallback listener = scanListener;
        if (stop()) {
            listener.onScanStop();
        }
    }

    /**
     * Returns whether a scan was running. It cancels the timer, stops the platform scan only while
     * the adapter is on, and clears the state either way.
     */
    private static boolean stop() {
        if (scan == null) {
            return false;
        }
        handler.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null && BleState.isEnabled()) {
            scanner.stopScan(scan);
        }
        scan = null;
        scanListener = null;
        return true;
    }

    /**
     * Connect finds the device under this serial number too, as a caller's scan matched it.
     */
    public static void addDevice(String serialNumber, BluetoothDevice device) {
        devices.put(serialNumber, device);
    }

    /**
     * Reports 0 once the lock has taken the key, the lock's code when it refuses it, or a task's
     * negative code; -3 when the lock was not found.
     */
    public static void connect(final String sn, final String key, final TaskCallback callback) {
        // A lock seen earlier is linked at once, with no scan.
        BluetoothDevice device = devices.get(sn);
        if (device != null) {
            link(device, key, callback);
            return;
        }
        // Not seen yet: look for it first.
        startScan(new ScanCallback() {
            @Override
            public void onDeviceFounded(BluetoothDevice found, int rssi, byte[] scanRecord) {
                // Identity check. The scan stores the device under its parsed serial number before
                // it reports the device, so the match holds for the result that advertised sn.
                if (devices.get(sn) == found) {
                    // stopScan, not endScan. The listener then hears onScanCanceled, so the -3 of
                    // onScanStop is not reported next to the link's result.
                    stopScan();
                    link(found, key, callback);
                }
            }

            @Override
            public void onScanStart() {
            }

            @Override
            public void onScanStop() {
                // Reached on the find timeout, with Bluetooth off, or when another startScan ends
                // this one.
                callback.onResult(-3);
            }

            @Override
            public void onScanCanceled() {
            }
        }, FIND_TIMEOUT_MILLIS);
    }

    /**
     * Each step is queued only after the one before it reports 0. The first nonzero result goes to
     * done, which drops the link and reports that result.
     */
    private static void link(BluetoothDevice device, final String key, final TaskCallback callback) {
        final TaskCallback done = new TaskCallback() {
            @Override
            public void onResult(int result) {
                if (result != 0) {
                    manager.disconnect();
                }
                callback.onResult(result);
            }
        };
        connection.enqueue(new ConnectTask(device, new TaskCallback() {
            @Override
            public void onResult(int result) {
                if (result != 0) {
                    done.onResult(result);
                    return;
                }
                connection.enqueue(new EnableNotifyTask(new TaskCallback() {
                    @Override
                    public void onResult(int result) {
                        if (result != 0) {
                            done.onResult(result);
                            return;
                        }
                        // The key is sent as its UTF-8 bytes, boxed for the TLV entry; for example
                        // "ab" becomes 0x61, 0x62. A code of 0 in the lock's answer means it took
                        // the key.
                        request(AUTH_COMMAND, AUTH_TAG, FaceUtils.boxBytes(key.getBytes(StandardCharsets.UTF_8)), done);
                    }
                }, SERVICE_UUID, NOTIFY_UUID, DESCRIPTOR_UUID));
            }
        }));
    }

    public static boolean isConnected() {
        return manager.isConnected();
    }

    public static void disconnect() {
        manager.disconnect();
    }

    /**
     * Reports the code the lock answers, -1 when the frame could not be written, -3 when no answer
     * came in time.
     */
    public static void sendCommand(byte commandId, byte key, Byte[] value, TaskCallback callback) {
        request(commandId, key, value, callback);
    }

    /**
     * Writes the frame [header][commandId, 0][key, length, value...] and waits for the lock's answer
     * to commandId, whose entry under key holds the code.
     */
    private static void request(byte commandId, byte key, Byte[] value, TaskCallback callback) {
        TlvBuffer body = new TlvBuffer();
        body.addTag(commandId);
        body.addEntries(new TlvBuffer.Tlv(key, value));
        byte[] payload = body.toBytes();
        // The header carries the payload length as a short and the CRC16 of the payload, computed
        // over the table that init set.
        PacketHeader header = new PacketHeader.Builder().withPayloadLength((short) payload.length)
                .withCrc(FaceUtils.crc16(PacketCrc.crcTable, payload)).build();
        Reply reply = new Reply(commandId, key, callback);
        // The Reply listens and its timer runs before the write is queued, so a fast answer or a
        // failed write already finds it waiting.
        reader.addListener(reply);
        handler.postDelayed(reply, REPLY_TIMEOUT_MILLIS);
        // The Reply is also the write's callback. A write that reports 0 leaves it waiting for the
        // lock's frame.
        connection.enqueue(new WriteChunksTask(SERVICE_UUID, WRITE_UUID, new Packet(header, body).toBytes(), reply));
    }

    /**
     * Waits for one answer: the lock's frame (as a filter), a failed write (as the write's callback)
     * or the timeout (as a Runnable), whichever comes first; what comes after it is ignored.
     */
    static final class Reply implements FrameFilter, TaskCallback, Runnable {
        private byte commandId;
        private byte key;
        private TaskCallback callback;
        /**
         * Set by the first outcome. Later frames, write results or the timer are ignored.
         */
        private boolean finished;

        Reply(byte commandId, byte key, TaskCallback callback) {
            this.commandId = commandId;
            this.key = key;
            this.callback = callback;
        }

        @Override
        public boolean accept(Packet packet) {
            // Returning false passes ACKs and answers to other commands on to older filters.
            if (packet.getHeader().isAck() || packet.getValue().getFirstByte() != this.commandId) {
                return false;
            }
            // The code stays -1 when no entry under key has a value. With key 1 and entries (1,
            // [0x00]), the code is 0. A byte of 0xFF comes out as -1 because the byte is signed.
            // If several entries match, the last one wins.
            int code = -1;
            for (TlvBuffer.Tlv entry : packet.getValue().getEntries()) {
                if (entry.tag == this.key && entry.value.length > 0) {
                    code = entry.value[0];
                }
            }
            finish(code);
            // True stops the reader from offering this frame to older filters.
            return true;
        }

        @Override
        public void onResult(int result) {
            // 0 only means the frame was written; the wait goes on for the answer.
            if (result != 0) {
                finish(result);
            }
        }

        @Override
        public void run() {
            finish(-3);
        }

        /**
         * The flag is set first, then the filter and the pending timeout are removed, so no other
         * path calls back a second time.
         */
        private void finish(int code) {
            if (this.finished) {
                return;
            }
            this.finished = true;
            reader.removeListener(this);
            handler.removeCallbacks(this);
            this.callback.onResult(code);
        }
    }
}
