package listener;

/**
 * Receives the GATT status of a characteristic write: 0 on success.
 */
public interface WriteListener {
    void onWriteResult(int status);
}
