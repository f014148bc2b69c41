package face.callback;

/**
 * Listener for the outcome of a validate request: the server's result, a zim result, an error
 * before or after the server answered, and success.
 */
public interface ValidateCallback {
    void onResult(String code, String msg, String failedMsg);

    void onZimResult(String zimResult);

    void onError(String code, String msg);

    void onServerError(String code, String msg);

    void onSuccess();
}
