package listener;

/**
 * Receives the GATT status of a notification descriptor write: 0 on success.
 */
public interface EnableListener {
    void onResult(int status);
}
