package ble;

import app.ble.task.AbstractBleTask;

import java.util.LinkedList;

/**
 * The task queue of one link: runs one GATT operation at a time, in the order they were queued.
 * A task calls startNext when it is done, and the next one starts.
 */
public class GattConnection implements GattTarget {
    private BleManager manager;
    private LinkedList<AbstractBleTask> tasks = new LinkedList<>();
    private AbstractBleTask current;

    public GattConnection(BleManager manager) {
        this.manager = manager;
    }

    public void enqueue(AbstractBleTask task) {
        task.setManager(this.manager);
        task.setClient(this);
        this.tasks.add(task);
        if (this.current == null) {
            startNext();
        }
    }

    public void startNext() {
        this.current = this.tasks.poll();
        if (this.current != null) {
            this.current.start();
        }
    }
}
