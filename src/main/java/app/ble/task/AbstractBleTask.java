package app.ble.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ble.BleSession;
import ble.BleState;
import ble.GattConnection;
import ble.GattTarget;

/**
 * BLE任务抽象基类，统一超时与结果回调。
 */
public abstract class AbstractBleTask implements Handler.Callback {
    protected Handler handler;
    protected GattTarget client;
    protected BleSession manager;
    protected TaskCallback callback;
    // 幂等标记
    protected boolean finished = false;

    public AbstractBleTask (TaskCallback callback) {
        this.handler = new Handler(Looper.getMainLooper(), this);
        this.callback = callback;
    }

    /**
     * Only message 0 does anything, but every message is reported as handled.
     */
    @Override
    public final boolean handleMessage(Message msg) {
        // message 0 is the timeout
        if (msg.what == 0)
            this.finishWith(-3);
        return true;
    }

    public final void start() {
        // Availability is checked before enabled state, so an unavailable adapter reports -4, not
        // -5.
        if (!BleState.isAvailable()) {
            this.finishWith(-4);
            return;
        }
        if (!BleState.isEnabled()) {
            this.finishWith(-5);
            return;
        }
        // Listeners registered in onStart are in place before onExecute starts the operation.
        onStart();
        onExecute();
    }

    /**
     * Runs at most once, so a timeout after a result does nothing. Pending messages, including the
     * timeout, are cleared first. The main looper then reports the code, starts the client's next
     * task (the client must be a GattConnection) and runs onCleanup.
     */
    protected final void finishWith(final int code) {
        if (this.finished) {
            return;
        }
        this.finished = true;
        this.handler.removeCallbacksAndMessages(null);
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                callback.onResult(code);
                ((GattConnection) client).startNext();
                onCleanup();
            }
        });
    }

    protected int getTimeoutMillis() {
        return 5000;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    protected void onCleanup() {
    }

    protected void onStart() {
    }

    protected abstract void onExecute();

    public final void setManager(BleSession manager) {
        this.manager = manager;
    }

    public final void setClient(GattTarget client) {
        this.client = client;
    }

    protected final void scheduleTimeout() {
        this.handler.sendEmptyMessageDelayed(0, getTimeoutMillis());
    }

    protected final void cancelTimeout() {
        this.handler.removeMessages(0);
    }
}
