/*
 * Relays the validate request's outcome to the listener stored in the request params, logging each
 * outcome with the milliseconds since startTime.
 */
package faceverify;

import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;

import face.params.ValidateParams;

import java.util.Map;

/**
 * The validate request's answer: logs it with its cost and hands it to the task's listener under
 * "zimValidateCallback": the server's result as onResult, a server error as onServerError, no
 * answer as onError.
 */
public final class ValidateCallback implements APICallback {
    public final ValidateParams validateParams;
    public final long startTime;
    /**
     * Must hold a face.callback.ValidateCallback under "zimValidateCallback"; listener() casts
     * whatever is stored there.
     */
    public final Map<String, Object> params;

    public ValidateCallback(ValidateParams validateParams, long startTime, Map<String, Object> params) {
        this.validateParams = validateParams;
        this.startTime = startTime;
        this.params = params;
    }

    @Override
    public void onSuccess(Object result) {
        // The answer comes as a fastjson JSONObject; its "result" and "retMessage" strings go to
        // the listener, with null as the third argument.
        JSONObject answer = (JSONObject) result;
        RecordService.getInstance().recordEvent(2, "validateResult", "result", answer.getString("result"),
                "cost", String.valueOf(System.currentTimeMillis() - startTime));
        listener().onResult(answer.getString("result"), answer.getString("retMessage"), null);
    }

    @Override
    public void onError(String code, String msg, String type) {
        RecordService.getInstance().recordEvent(4, "validateError", "errCode", code, "errMsg", msg, "errType", type,
                "cost", String.valueOf(System.currentTimeMillis() - startTime));
        // Only the type "server" counts as a server error; any other type, including null, goes to
        // onError.
        if ("server".equals(type)) {
            listener().onServerError(code, msg);
        } else {
            listener().onError(code, msg);
        }
    }

    private face.callback.ValidateCallback listener() {
        // Looked up on each call rather than kept, so the listener is whatever the params map
        // holds when the answer arrives.
        return (face.callback.ValidateCallback) params.get("zimValidateCallback");
    }
}
