/*
 * Reassembles checksummed frames from BLE notifications on one service and characteristic and
 * hands each valid frame to onFrameReceived. Matching notifications are posted to a Handler on the
 * constructing thread's looper, which appends their bytes to a shared buffer and runs parseBuffer
 * there, so all parsing happens on that one thread. parseBuffer drops leading bytes until the
 * header byte, then removes at most one whole frame per call and passes it on only if its CRC
 * matches. Outgoing writes go through a PacketSender built on the same GATT connection.
 */
package ble.frame;

import app.faceverify.FaceUtils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ble.BleManager;
import ble.BleSession;
import ble.GattConnection;
import ble.gatt.CharacteristicListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import packet.protocol.PacketCrc;
import packet.protocol.PacketSender;

public class BleFrameReader implements CharacteristicListener, Handler.Callback {
    private static final Byte frameHeader = new Byte((byte) -86);
    private List<Byte> buffer = Collections.synchronizedList(new LinkedList<Byte>());
    private PacketSender sender;
    private Handler handler;
    private UUID characteristicUuid;
    private LinkedList listeners = new LinkedList();
    private UUID serviceUuid;

    /**
     * The session must be a BleManager; the reader adds itself to that manager's callback
     * listeners so it receives notifications.
     */
    public BleFrameReader(BleSession session, GattConnection gattConnection) {
        this.sender = new PacketSender(gattConnection);
        // Must run on a thread with a Looper, since the Handler binds to Looper.myLooper() and
        // every buffer update is posted to it.
        this.handler = new Handler(Looper.myLooper(), this);
        ((BleManager) session).getCallbacks().listeners.add(this);
    }


    @Override
    public final void onCharacteristicChanged(final BluetoothGattCharacteristic characteristic, final byte[] data) {
        // Both UUIDs must be set before notifications arrive, because equals is called on the
        // stored values.
        if (!this.serviceUuid.equals(characteristic.getService().getUuid())) {
            return;
        }
        if (!this.characteristicUuid.equals(characteristic.getUuid())) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                BleFrameReader.this.buffer.addAll(Arrays.asList(FaceUtils.boxBytes(data)));
                BleFrameReader.parseBuffer(BleFrameReader.this);
            }
        });
    }

    public final void setServiceUuid(final UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
        this.sender.setServiceUuid(serviceUuid);
    }

    /**
     * Inserts at the front, so the most recently added filter comes first in getListeners.
     */
    public final void addListener(FrameFilter listener) {
        this.listeners.add(0, listener);
    }

    protected final PacketSender getSender() {
        return this.sender;
    }

    protected final List<FrameFilter> getListeners() {
        return this.listeners;
    }

    public final void removeListener(FrameFilter listener) {
        this.listeners.remove(listener);
    }

    protected void onFrameReceived(byte[] data) {
        throw null;
    }

    public final void setWriteCharacteristicUuid(UUID uuid) {
        this.sender.setCharacteristicUuid(uuid);
    }

    public final void setCharacteristicUuid(UUID uuid) {
        this.characteristicUuid = uuid;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        return true;
    }

    // Frame layout: header byte, payload length at index 5, checksum at 6..7, payload from 8
    static void parseBuffer(BleFrameReader bleFrameReader) {
        // Resync step: removes bytes until the header is at index 0, or empties the buffer if it
        // holds no header.
        if (!bleFrameReader.buffer.isEmpty() && !bleFrameReader.buffer.get(0).equals(frameHeader)) {
            Iterator it = bleFrameReader.buffer.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (((Byte) it.next()).equals(frameHeader)) {
                    break;
                } else {
                    it.remove();
                }
            }
        }
        if (bleFrameReader.buffer.size() >= 8) {
            int payloadLength = bleFrameReader.buffer.get(5).byteValue() & 255;
            // Example: a length byte of 4 means a 12-byte frame, taken only once 12 or more bytes
            // are buffered; the mask keeps lengths in 0..255.
            if (bleFrameReader.buffer.size() - 8 >= payloadLength) {
                byte[] frame = new byte[(payloadLength + 8)];
                for (int i = 0; i < frame.length; i++) {
                    // The frame leaves the buffer before its CRC is checked, so a bad frame is
                    // dropped rather than retried.
                    frame[i] = bleFrameReader.buffer.remove(0).byteValue();
                }
                byte[] checksum = Arrays.copyOfRange(frame, 6, 8);
                byte[] payload = Arrays.copyOfRange(frame, 8, frame.length);
                boolean crcMatches = false;
                try {
                    // An exception in the CRC step leaves crcMatches false, which also drops the
                    // frame.
                    crcMatches = Arrays.equals(checksum, FaceUtils.shortToBytes(FaceUtils.crc16(PacketCrc.crcTable, payload)));
                } catch (Exception e) {
                    e.getMessage();
                }
                if (crcMatches) {
                    bleFrameReader.onFrameReceived(frame);
                }
            }
        }
    }
}
