package listener;

/**
 * Receives the GATT status of a connect attempt, once its services are discovered: 0 on success.
 */
public interface ConnectListener {
    void onAttemptFinished(int status);
}
