package faceverify;

import app.camera.CameraSurfaceView;
import app.camera.ResultCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The still frames taken at the end of a capture (chameleon frames): each frame's JPEG, its object
 * name and path in the bucket, and the camera settings it was taken with.
 */
public final class ChameleonData {
    public CameraSurfaceView surfaceView;
    /** Takes the next preview frame, once. */
    public volatile boolean enabled;
    public String whiteBalance;
    public String zoom;
    /** JPEG quality: a fraction, a percentage, or 0 or less for the default. */
    public float quality;
    public final List<byte[]> images = new ArrayList<>();
    public final List<String> fileNames = new ArrayList<>();
    /** "/bucket/objectName" of each frame. */
    public final List<String> frames = new ArrayList<>();
    /** The camera settings of each frame, as JSON. */
    public final List<String> frameInfos = new ArrayList<>();
    /** What the validate request says about the frames. */
    public String captureData;
    public JSONObject extInfo;

    /** Asks for a frame; the callback hears at once whether one will be taken. */
    public void capture(int reason, ResultCallback callback) {
        enabled = true;
        callback.onResult(Boolean.TRUE);
    }

    public void sendMeta(HashMap<String, String> meta, String cameraParams) {
        JSONObject info = new JSONObject();
        info.putAll(meta);
        if (cameraParams != null && !cameraParams.isEmpty()) {
            info.put("camera", JSON.parseObject(cameraParams));
        }
        frameInfos.add(info.toJSONString());
    }

    public void release() {
        enabled = false;
        surfaceView = null;
        images.clear();
        fileNames.clear();
        frames.clear();
        frameInfos.clear();
    }
}
