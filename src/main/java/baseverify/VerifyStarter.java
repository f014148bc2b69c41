package baseverify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;

import java.util.HashMap;
import java.util.Map;

import app.pelsafen.capture.FaceSessionManager;

/** Opens a session (the init request) and starts its next steps. */
public final class VerifyStarter {
    /** The code a session ends with when the init request got no answer. */
    public static final String NETWORK_ERROR = "Z1011";

    /**
     * The init request for ApiClient.request: "api" init, the certify id, the host's meta info,
     * and under "callback" the APICallback that hands the server's answer (protocol, extParams,
     * wishConfig) to callback, its refusal (type "server") to onServerError, and no answer to
     * onError(NETWORK_ERROR, type). The map is mutable: the caller adds the device token.
     */
    public static Map<String, Object> init(String certifyId, String metaInfo, final VerifyCallback callback) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("api", "init");
        request.put("certifyId", certifyId);
        request.put("metaInfo", metaInfo != null ? metaInfo : "");
        request.put("callback", new APICallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                if (!(result instanceof JSONObject)) {
                    callback.onError(NETWORK_ERROR, "no answer object");
                    return;
                }
                JSONObject answer = (JSONObject) result;
                callback.onSuccess(answer.getString("protocol"), answer.getString("extParams"), answer.getString("wishConfig"));
            }

            @Override
            public void onError(String code, String msg, String type) {
                if ("server".equals(type)) {
                    callback.onServerError(code, msg);
                } else {
                    RecordService.getInstance().recordEvent(4, "netInit", "code", code, "msg", msg);
                    callback.onError(NETWORK_ERROR, type);
                }
            }
        });
        return request;
    }

    /** Starts the liveness screen, the client step of the protocol. */
    public static void start(Context context, Map<String, Object> params) {
        startClientVerify(context, params);
    }

    /**
     * Starts the NFC document step. No document module is built in, so the session ends with
     * A4004 (the code of the document module's missing classes).
     */
    public static void startNfc(Context context, Map<String, Object> params) {
        if (!startDocVerify(context, params)) {
            FaceSessionManager.getInstance().reportErrorAndExit("A4004", "no document module");
        }
    }

    /** Starts the liveness screen with the params as string extras. */
    public static boolean startClientVerify(Context context, Map params) {
        Intent intent = new Intent().setClassName(context, "app.faceverify.FaceVerifyActivity");
        if (params != null) {
            for (Object key : params.keySet()) {
                intent.putExtra(String.valueOf(key), String.valueOf(params.get(key)));
            }
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    /** No document (NFC) module is built in, so a document step cannot start: false. */
    public static boolean startDocVerify(Context context, Map params) {
        RecordService.getInstance().recordEvent(4, "startDocVerify", "msg", "no document module");
        return false;
    }
}
