/*
 * Writes a payload to one characteristic as a queue of chunks of up to 20 bytes, and sends each
 * next chunk only after the previous write reports 0. Any refused or failed write reports -1, an
 * emptied queue reports 0, and one 5000 ms timeout covers the whole transfer.
 */
package app.ble.task;

import listener.WriteListener;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

import ble.BleManager;

public final class WriteChunksTask extends AbstractBleTask
        implements WriteListener {
    private UUID characteristicUuid;
    private LinkedList chunks;
    private byte[] payload;
    private UUID serviceUuid;
    private int timeoutMillis;
    private boolean withResponse;

    public WriteChunksTask(final UUID serviceUuid, final UUID characteristicUuid, final byte[] payload, final TaskCallback callback) {
        super(callback);
        this.withResponse = false;
        this.timeoutMillis = 5000;
        this.chunks = new LinkedList();
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.payload = payload;
        // A null or empty payload finishes the task here with -1 and queues nothing, so the
        // finishWith(0) of a later start is ignored.
        if (this.payload == null || this.payload.length == 0) {
            this.finishWith(-1);
            return;
        }

        // split the payload into chunks of at most 20 bytes
        int payloadLength = this.payload.length;
        int position;
        // A 45-byte payload gives chunks 0..20 and 20..40, then a 5-byte tail; a 40-byte payload
        // stops at position 20 and gives two full chunks with no empty tail.
        for (position = 0; payloadLength - position > 20; position = position + 20) {
            this.chunks.add(Arrays.copyOfRange(this.payload, position, position + 20));
        }
        this.chunks.add(Arrays.copyOfRange(this.payload, position, payloadLength));
    }

    private void writeNextChunk() {
        if (this.chunks.size() == 0) {
            this.cancelTimeout();
            this.finishWith(0);
        } else {
            byte[] segment = (byte[]) this.chunks.remove(0);
            if (!((BleManager) this.manager).write(this.serviceUuid, this.characteristicUuid, segment, this.withResponse)) {
                this.finishWith(-1);
            }
        }
    }

    @Override
    public final void onWriteResult(int result) {
        if (result == 0) {
            this.writeNextChunk();
        } else {
            this.finishWith(-1);
        }
    }

    @Override
    protected final void onCleanup() {
        ((BleManager) this.manager).getCallbacks().writeListeners.remove(this);
    }

    @Override
    protected final void onStart() {
        ((BleManager) this.manager).getCallbacks().writeListeners.add(this);
    }

    @Override
    protected final void onExecute() {
        this.writeNextChunk();
        // Set after the first write; if that write already finished the task, this timeout later
        // hits the finished guard and does nothing.
        this.scheduleTimeout();
    }

    @Override
    public final int getTimeoutMillis() {
        return this.timeoutMillis;
    }
}
