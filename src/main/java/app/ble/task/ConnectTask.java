/*
 * Connects a device, retrying on failure, and reports 0 once an attempt succeeds or -1 after the
 * retries run out. onStart registers the task for both connection callbacks before the first
 * connect in onExecute, and onCleanup removes it after the result. One 7000 ms timeout, set once
 * in onExecute, covers the first attempt and every retry.
 */
package app.ble.task;

import listener.ConnectListener;
import listener.ConnectStateListener;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import ble.BleManager;

public final class ConnectTask extends AbstractBleTask
        implements ConnectStateListener, ConnectListener {
    private BluetoothDevice device;
    private int maxRetries = 3;
    private int retryCount;

    public ConnectTask(BluetoothDevice device, TaskCallback callback) {
        super(callback);
        this.device = device;
    }

    /**
     * With maxRetries at 3, failures at counts 0, 1 and 2 each reconnect, so the device gets four
     * connect calls in all and the fourth failure reports -1.
     */
    private void retryConnect() {
        if (this.retryCount < this.maxRetries) {
            ((BleManager) this.manager).connect(this.device);
            this.retryCount++;
        } else {
            this.finishWith(-1);
        }
    }

    @Override
    protected final void onCleanup() {
        ((BleManager) this.manager).getCallbacks().listeners.remove(this);
        ((BleManager) this.manager).getCallbacks().connectListeners.remove(this);
    }

    @Override
    protected final void onStart() {
        ((BleManager) this.manager).getCallbacks().addListener(this);
        ((BleManager) this.manager).getCallbacks().connectListeners.add(this);
    }

    @Override
    protected final void onExecute() {
        ((BleManager) this.manager).connect(this.device);
        this.scheduleTimeout();
    }

    @Override
    public final void onConnectResult(int state) {
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            this.retryConnect();
        }
    }

    @Override
    public final void onAttemptFinished(final int result) {
        // Handled on the main looper: a nonzero result retries, and the timeout is cancelled only
        // on success.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (result != 0) {
                    retryConnect();
                    return;
                }
                cancelTimeout();
                finishWith(0);
            }
        });
    }

    @Override
    protected final int getTimeoutMillis() {
        return 7000;
    }
}
