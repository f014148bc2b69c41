package ble;

/**
 * The GATT owner a task runs its operation on.
 */
public interface BleSession {
}
