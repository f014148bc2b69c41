/*
 * Turns on notifications for one characteristic through its descriptor and reports 0 when the
 * enable listener reports success, or -1 otherwise. The task joins the enable listeners in onStart
 * and leaves them in onCleanup.
 */
package app.ble.task;

import listener.EnableListener;

import java.util.UUID;

import ble.BleManager;

public final class EnableNotifyTask extends AbstractBleTask
        implements EnableListener {
    private boolean enable;
    private UUID characteristicUuid;
    private UUID serviceUuid;
    private UUID descriptorUuid;

    public EnableNotifyTask(final TaskCallback callback, final UUID serviceUuid, final UUID characteristicUuid, final UUID descriptorUuid) {
        super(callback);
        // Always true here, so the task only ever enables notifications.
        this.enable = true;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.descriptorUuid = descriptorUuid;
    }

    @Override
    public final void onResult(int result) {
        this.cancelTimeout();
        if (result == 0) {
            this.finishWith(0);
        } else {
            this.finishWith(-1);
        }
    }

    @Override
    protected final void onCleanup() {
        ((BleManager) this.manager).getCallbacks().enableListeners.remove(this);
    }

    @Override
    protected final void onStart() {
        ((BleManager) this.manager).getCallbacks().enableListeners.add(this);
    }

    @Override
    protected final void onExecute() {
        // A refused request fails at once with -1, before any timeout is set; only an accepted one
        // waits up to 3000 ms.
        if (!((BleManager) this.manager).setNotification(this.serviceUuid, this.characteristicUuid, this.descriptorUuid, this.enable)) {
            this.finishWith(-1);
            return;
        }
        this.scheduleTimeout();
    }

    @Override
    protected final int getTimeoutMillis() {
        return 3000;
    }
}
