/*
 * Passes scan results on to the wrapped callback only the first time each device address is seen
 * during a scan. Later results for that address are dropped, along with their new RSSI and scan
 * record. onScanStart empties the seen list, so each new scan reports every device again; the
 * other events pass straight through.
 */
package app.bluetooth.scan;

import android.bluetooth.BluetoothDevice;

import app.bluetooth.callback.ScanCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scan callback to remove duplicated results.
 */
public final class DedupScanCallback extends ForwardingScanCallback {

    private List<String> seenAddresses = Collections.synchronizedList(new ArrayList<>());

    public DedupScanCallback(ScanCallback delegate) {
        super(delegate);
    }

    @Override
    public void onDeviceFounded(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String address = device.getAddress();
        if (!seenAddresses.contains(address)) {
            seenAddresses.add(address);
            delegate.onDeviceFounded(device, rssi, scanRecord);
        }
    }

    @Override
    public void onScanStart() {
        seenAddresses.clear();
        delegate.onScanStart();
    }

    @Override
    public void onScanCanceled() {
        delegate.onScanCanceled();
    }

    @Override
    public void onScanStop() {
        delegate.onScanStop();
    }
}
