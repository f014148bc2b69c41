/*
 * Turns the optional "upload" entry of a parameter map into a JSON string stored in extraConfig.
 * Its captureConfig goes under its own key, the rest of the upload object goes under "blobConfig",
 * and the session's client extension parameters go under "wlclientcfg". Failures are recorded and
 * the keys built so far are kept, and canContinueDetectAction is always written as false.
 */
package com.veldavan.pelsafen.base.algorithm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.config.Upload;
import com.veldavan.face.log.RecordService;

import java.util.Map;

import app.pelsafen.capture.FaceSessionManager;

public class PelsafenCommonConfig {
    public int logLevel = 0;
    public int productCode = 0;
    public long useXNN = 0L;
    public String extraConfig = "{}";

    /**
     * Any kind of map works, including null; only a value of type Upload under "upload" is used.
     */
    public void parseConfig(Map<String, Object> params) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (params != null && params.containsKey("upload")) {
                Object uploadObj = params.get("upload");
                if (uploadObj instanceof Upload) {
                    Upload upload = (Upload) uploadObj;
                    JSONObject blob;
                    if (upload.captureConfig != null) {
                        jsonObject.put("captureConfig", upload.captureConfig);
                    }
                    // captureConfig is removed from the converted copy so it is not stored twice.
                    blob = (JSONObject) JSON.toJSON(upload);
                    blob.remove("captureConfig");
                    jsonObject.put("blobConfig", blob);
                }
            }
            jsonObject.put("wlclientcfg", FaceSessionManager.getInstance().getAndroidClientConfig().clientExtParams);
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
        }
        // This runs outside the try, so the flag is present even when an earlier step failed.
        jsonObject.put("canContinueDetectAction", false);
        this.extraConfig = jsonObject.toJSONString();
    }
}
