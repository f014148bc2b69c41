/*
 * Passes an API call's outcome to the loading activity's handler by sending a prepared Message:
 * success sends it unchanged, while an error sets arg1 to 2 for the "MOUTH" error type and to 1
 * for any other type.
 */
package app.faceverify;

import android.os.Message;

import com.veldavan.face.network.APICallback;

public final class SendMessageCallback implements APICallback
{
    public final FaceLoadingActivity activity;
    public final Message message;

    @Override // com.veldavan.face.network.APICallback
    public final void onError(String errorCode, String errorType, String errorMsg)
    {
        if ("MOUTH".equals(errorType)) {
            this.message.arg1 = 2;
        } else {
            message.arg1 = 1;
        }
        FaceLoadingActivity.getHandler(activity).sendMessage(message);
    }

    @Override // com.veldavan.face.network.APICallback
    public final void onSuccess(Object result)
    {
        FaceLoadingActivity.getHandler(activity).sendMessage(this.message);
    }

    /**
     * The message is sent as given, so the caller must fill in its other fields before the call
     * completes.
     */
    public SendMessageCallback(FaceLoadingActivity activity, Message message)
    {
        this.activity = activity;
        this.message = message;
    }
}
