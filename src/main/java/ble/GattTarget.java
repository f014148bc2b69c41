package ble;

/**
 * The queue a task reports to when it is done.
 */
public interface GattTarget {
}
