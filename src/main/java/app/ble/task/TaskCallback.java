/*
 * Receives a task's one final code: 0 for success, negative for failure.
 */
package app.ble.task;

public interface TaskCallback {
    void onResult(int result);
}
