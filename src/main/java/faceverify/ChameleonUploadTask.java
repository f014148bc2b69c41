package faceverify;

import app.camera.ResultCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The camera's settings (JSON) for the chameleon frame just taken: with them, what the validate
 * request says about the frames (their paths in the bucket, their infos and the camera) is
 * complete, as the capture data and the "chameleon" entry of the ext info.
 */
public final class ChameleonUploadTask implements ResultCallback {
    public final ChameleonData chameleon;

    public ChameleonUploadTask(ChameleonData chameleon) {
        this.chameleon = chameleon;
    }

    @Override
    public void onResult(Object cameraParams) {
        JSONObject capture = new JSONObject();
        capture.put("frames", chameleon.frames);
        capture.put("frameInfos", chameleon.frameInfos);
        capture.put("camera", JSON.parseObject((String) cameraParams));
        chameleon.captureData = capture.toJSONString();
        if (chameleon.extInfo == null) {
            chameleon.extInfo = new JSONObject();
        }
        chameleon.extInfo.put("chameleon", chameleon.captureData);
    }
}
