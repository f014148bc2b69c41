/*
 * Handles the reply to a signature request made for a ResignUploadCallback. On success it builds a
 * new verify task from the returned token, the excluded files and the retry flag, stores it in the
 * shared tasks[0] and starts it. On error it logs the failure and starts the task already in
 * tasks[0], so either path starts exactly one task.
 */
package app.face.verify;

import android.text.TextUtils;

import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;

import java.util.List;

public final class SignatureCallback implements APICallback {
    public final ResignUploadCallback owner;
    public final List excludedFiles;
    public final boolean ossErrorRetry;

    public SignatureCallback(ResignUploadCallback callback, List excludedFiles, boolean ossErrorRetry) {
        owner = callback;
        this.excludedFiles = excludedFiles;
        this.ossErrorRetry = ossErrorRetry;
    }

    @Override
    public final void onError(String errCode, String errMsg, String httpStatus) {
        // Empty or null error fields are recorded as the text "NULL", so each key always has a
        // value.
        RecordService.getInstance().recordEvent(4, "getCollectionSigError",
                "errCode", TextUtils.isEmpty(errCode) ? "NULL" : errCode,
                "errMsg", TextUtils.isEmpty(errMsg) ? "NULL" : errMsg,
                "errType", TextUtils.isEmpty(httpStatus) ? "NULL" : httpStatus);
        owner.tasks[0].start();
    }

    @Override
    public final void onSuccess(Object signBody) {
        String token = (String) signBody;
        ResignUploadCallback callback = owner;
        // The replacement must be stored before the next step, because start is called through
        // tasks[0] and would otherwise run the old task.
        callback.tasks[0] = callback.presenter.startNetVerify(false, token, excludedFiles, ossErrorRetry);
        owner.tasks[0].start();
    }
}
