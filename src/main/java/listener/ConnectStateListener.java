package listener;

/**
 * Receives the link state of each connection change: 2 connected, 0 disconnected.
 */
public interface ConnectStateListener {
    void onConnectResult(int state);
}
