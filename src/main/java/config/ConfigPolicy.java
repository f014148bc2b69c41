package config;

import app.ble.task.TaskCallback;

import dispatch.ConfigDispatcher;

/**
 * The default configuration dispatcher (kind 5) and the result callback of ACK writes (kind 8),
 * which nobody waits for.
 */
public final class ConfigPolicy implements ConfigDispatcher, TaskCallback {
    public ConfigPolicy(int kind) {
    }

    @Override
    public void onResult(int result) {
    }
}
