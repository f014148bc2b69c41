/*
 * Robolectric tests that drive the Bluetooth client through a fake radio and the main looper's
 * clock. Radio stands in for BleManager: it counts connect calls and records each write's length,
 * answering writes through getCallbacks. pass advances the looper so that queued tasks, timeouts
 * and scan stops run. The tests cover frame reassembly and rejection, TLV round trips, one-shot
 * request replies, chunked writes in queue order, task timeouts, connect retries and scan
 * de-duplication.
 */
package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import app.ble.task.ConnectTask;
import app.ble.task.WriteChunksTask;
import app.bluetooth.callback.ScanCallback;
import app.faceverify.FaceUtils;
import ble.frame.BleFrameReader;
import com.evsator.tbit.flutter_tbit.SecretProtocolAdapter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import packet.protocol.PacketCrc;
import packet.protocol.Packet;
import packet.protocol.TlvBuffer;

/** The rules under the flutter_tbit channel: frames, chunked writes, task timeouts and retries, scans. */
@RunWith(RobolectricTestRunner.class)
public class BleProtocolTest {
    /**
     * Service and notify uuids from BleClient, used both as write targets and as the uuids the
     * frame reader listens on.
     */
    private static final UUID SERVICE = BleClient.SERVICE_UUID;
    private static final UUID NOTIFY = BleClient.NOTIFY_UUID;
    /**
     * Collects every status the tasks and replies report, in order; each test asserts the whole
     * sequence.
     */
    private final List<Integer> results = new ArrayList<>();

    /** A radio that records what is written and answers each write with the given status, or not at all. */
    private static final class Radio extends BleManager {
        /**
         * Length of each value passed to write, one entry per chunk.
         */
        List<Integer> written = new ArrayList<>();
        Integer status = 0;
        int connects;

        Radio() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public boolean write(UUID serviceUuid, UUID characteristicUuid, byte[] value, boolean withResponse) {
            written.add(value.length);
            // Answers synchronously with the set status, so a status of 133 fails the chunk being
            // written.
            if (status != null) getCallbacks().onCharacteristicWrite(null, null, status);
            return true;
        }

        @Override
        public void connect(BluetoothDevice device) {
            connects++;
        }
    }

    @Before
    public void bluetoothOn() {
        // Each test starts with the adapter on; the last connect case turns it off to get -5.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Advances the main looper's clock by millis and runs whatever falls due; pass(0) runs only
     * what is already queued.
     */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void framesAreCutAtTheirHeaderAndPassOnlyWithTheirCrc() {
        // The CRC table comes from the protocol adapter and is checked against the standard check
        // string before use.
        int[] table = new SecretProtocolAdapter().getPacketCrcTable();
        // The check value of the CRC-16 with this polynomial, start and final inversion.
        assertEquals((short) 0x906E, FaceUtils.crc16(table, "123456789".getBytes(StandardCharsets.US_ASCII)));
        // The frame check reads this static table, so it must be set before any chunk reaches the
        // reader.
        PacketCrc.crcTable = table;
        Radio radio = new Radio();
        List<byte[]> frames = new ArrayList<>();
        // Subclass captures each complete frame the reader delivers.
        BleFrameReader reader = new BleFrameReader(radio, new GattConnection(radio)) {
            @Override
            protected void onFrameReceived(byte[] data) {
                frames.add(data);
            }
        };
        reader.setServiceUuid(SERVICE);
        reader.setCharacteristicUuid(NOTIFY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(NOTIFY, 0, 0);
        // The characteristic is put in a service with the SERVICE uuid, so it carries both uuids
        // the reader was given.
        new BluetoothGattService(SERVICE, 0).addCharacteristic(characteristic);
        // A complete 13-byte frame that starts with the 0xAA header byte.
        byte[] frame = {(byte) 0xAA, 2, 0, 0, 0, 5, 0x7E, (byte) 0xDB, 3, 0, 2, 1, 0};
        byte[] broken = frame.clone();
        broken[12] = 1;
        // Chunks in order: an empty one, then two stray bytes plus the frame's first three bytes,
        // then its other ten bytes, then the frame with its last byte changed. The strays are
        // dropped, the split frame is joined into one, and the changed copy is not delivered, so
        // exactly one frame comes out.
        for (byte[] chunk : new byte[][] {{}, {1, 2, (byte) 0xAA, 2, 0}, Arrays.copyOfRange(frame, 3, 13), broken}) {
            characteristic.setValue(chunk);
            radio.getCallbacks().onCharacteristicChanged(null, characteristic);
            pass(0);
        }
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
        // The delivered frame parses into a Packet whose first entry holds one value byte.
        Packet packet = new Packet(frames.get(0));
        assertEquals(1, packet.getValue().getEntries().get(0).value.length);
        // A 200-byte value followed by a one-byte value must come back with the same lengths and
        // tags after serialising and reparsing.
        TlvBuffer body = new TlvBuffer();
        body.addTag((byte) 3);
        body.addEntries(new TlvBuffer.Tlv((byte) 2, FaceUtils.boxBytes(new byte[200])), new TlvBuffer.Tlv((byte) 4, new Byte[] {1}));
        List<TlvBuffer.Tlv> entries = new TlvBuffer(body.toBytes()).getEntries();
        assertEquals(200, entries.get(0).value.length);
        assertEquals(4, entries.get(1).tag);
    }

    @Test
    public void aRequestIsAnsweredOnceByWhateverComesFirst() {
        // Reply needs BleClient initialised with the adapter.
        BleClient.init(RuntimeEnvironment.getApplication(), new SecretProtocolAdapter());
        // Each Reply reports exactly once. run, the timeout, gives -3; onResult passes a failing
        // status on; accept of the answer gives 0. Whichever comes first wins and later calls are
        // ignored, which gives -3, -1, 0.
        BleClient.Reply timedOut = new BleClient.Reply((byte) 3, (byte) 2, results::add);
        timedOut.run();
        timedOut.onResult(-1);
        Packet answer = new Packet(new byte[] {(byte) 0xAA, 2, 0, 0, 0, 5, 0x7E, (byte) 0xDB, 3, 0, 2, 1, 0});
        BleClient.Reply failed = new BleClient.Reply((byte) 3, (byte) 2, results::add);
        failed.onResult(-1);
        failed.accept(answer);
        BleClient.Reply answered = new BleClient.Reply((byte) 3, (byte) 2, results::add);
        answered.accept(answer);
        answered.onResult(-1);
        answered.run();
        assertEquals(Arrays.asList(-3, -1, 0), results);
    }

    @Test
    public void writesGoOutInChunksOfTwentyOneAtATimeInQueueOrder() {
        Radio radio = new Radio();
        GattConnection queue = new GattConnection(radio);
        // Each write task is cut into chunks of at most 20 bytes: 45 bytes go as 20, 20, 5 and 40
        // bytes as 20, 20. The second task starts only after the first finishes.
        queue.enqueue(new WriteChunksTask(SERVICE, NOTIFY, new byte[45], results::add));
        queue.enqueue(new WriteChunksTask(SERVICE, NOTIFY, new byte[40], results::add));
        pass(0);
        // With 133, the first chunk of the third task fails, no further chunk is written, and the
        // task reports -1.
        radio.status = 133;
        queue.enqueue(new WriteChunksTask(SERVICE, NOTIFY, new byte[45], results::add));
        pass(0);
        assertEquals(Arrays.asList(20, 20, 5, 20, 20, 20), radio.written);
        assertEquals(Arrays.asList(0, 0, -1), results);
    }

    @Test
    public void tasksTimeOutAndConnectRetriesThreeTimes() {
        Radio radio = new Radio();
        // No write is ever answered, so only the task timeout can end the task.
        radio.status = null;
        GattConnection queue = new GattConnection(radio);
        queue.enqueue(new WriteChunksTask(SERVICE, NOTIFY, new byte[10], results::add));
        // Nothing is reported after 4990 ms; 10 ms more reaches 5000 ms and the write reports -3.
        pass(4990);
        assertEquals(Arrays.asList(), results);
        pass(10);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:DE:00:00:00:01");
        queue.enqueue(new ConnectTask(device, results::add));
        pass(0);
        // A discovery with 133 triggers a second connect; the following 0 ends the task with 0,
        // after two connects.
        radio.getCallbacks().onServicesDiscovered(null, 133);
        pass(0);
        radio.getCallbacks().onServicesDiscovered(null, 0);
        queue.enqueue(new ConnectTask(device, results::add));
        pass(0);
        // Four failed discoveries: the first three each cause another connect, and the fourth ends
        // the task with -1, four connects in all.
        for (int attempt = 0; attempt < 4; attempt++) {
            radio.getCallbacks().onServicesDiscovered(null, 133);
            pass(0);
        }
        queue.enqueue(new ConnectTask(device, results::add));
        // An unanswered connect makes one connect call and times out with -3 within 7000 ms.
        pass(7000);
        // With the adapter off, the task reports -5 without calling connect, so the total stays at
        // seven.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        queue.enqueue(new ConnectTask(device, results::add));
        pass(0);
        assertEquals(Arrays.asList(-3, 0, -1, -3, -5), results);
        assertEquals(2 + 4 + 1, radio.connects);
    }

    /**
     * Delivers three scan results to each registered platform scan callback: the first address
     * twice and the second once.
     */
    private static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (android.bluetooth.le.ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (String address : new String[] {"C0:DE:00:00:00:01", "C0:DE:00:00:00:01", "C0:DE:00:00:00:02"}) {
                scan.onScanResult(1, new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -60, 0));
            }
        }
    }

    @Test
    public void scanReportsEachDeviceOnceAndEndsByTimeoutOrCancel() {
        BleClient.init(RuntimeEnvironment.getApplication(), new SecretProtocolAdapter());
        List<String> events = new ArrayList<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onDeviceFounded(BluetoothDevice device, int rssi, byte[] scanRecord) {
                events.add(device.getAddress());
            }

            @Override
            public void onScanStart() {
                events.add("start");
            }

            @Override
            public void onScanStop() {
                events.add("stop");
            }

            @Override
            public void onScanCanceled() {
                events.add("canceled");
            }
        };
        // stopScan ends the first scan with onScanCanceled; the second scan runs its full 1000 ms
        // and ends with onScanStop. In each scan the repeated address is reported only once.
        BleClient.startScan(callback, 1000);
        advertise();
        BleClient.stopScan();
        BleClient.startScan(callback, 1000);
        advertise();
        pass(1000);
        assertEquals(Arrays.asList("start", "C0:DE:00:00:00:01", "C0:DE:00:00:00:02", "canceled",
                "start", "C0:DE:00:00:00:01", "C0:DE:00:00:00:02", "stop"), events);
    }
}
