package baseverify;

/**
 * What the init request gives the loading screen: the session's protocol, or why there is none.
 * VerifyStarter.init adapts the server's answer to it.
 */
public interface VerifyCallback {
    /** No answer came (resultId: the SDK's code for it) or it could not be read. */
    void onError(String resultId, String resultType);

    /** The server refused the request: its code and message. */
    void onServerError(String status, String msg);

    /** The protocol, the client's extra parameters and the wish config, each as JSON text (or null). */
    void onSuccess(String protocolJson, String extParamsJson, String wishConfigJson);
}
