package com.veldavan.face.config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The liveness step of the protocol: what to collect, how to upload it, the UI mode and the
 * client's extra parameters (set from the init answer's ext params).
 */
public class AndroidClientConfig {
    public String token;
    public String faceBeauty;
    public HashMap<String, String> suitable;
    public JSONObject clientExtParams;
    public String clientExtParamStr;
    public Coll coll;
    public Upload upload;
    public JSONObject algorithm;
    public SceneEnv sceneEnv;
    public int ui;
    public JSONObject simpleFlags;
    public ArrayList<SDKAction> sdkActionList;
    public NavigatePage navi;
    public DeviceSetting[] deviceSettings;

    public Coll getColl() {
        return coll;
    }

    public Upload getUpload() {
        return upload;
    }

    public JSONObject getAlgorithm() {
        return algorithm;
    }

    public SceneEnv getSceneEnv() {
        return sceneEnv;
    }

    public int getUi() {
        return ui;
    }

    public JSONObject getSimpleFlags() {
        return simpleFlags;
    }

    public ArrayList<SDKAction> getSdkActionList() {
        return sdkActionList;
    }

    public NavigatePage getNavi() {
        return navi;
    }

    public DeviceSetting[] getDeviceSettings() {
        return deviceSettings;
    }

    /** The mouth model is needed when the liveness combination has lip movement. */
    public boolean enableMouthLiveness() {
        JSONArray combination = algorithm != null ? algorithm.getJSONArray("liveness_combination") : null;
        return combination != null && combination.contains("LipMovementLiveness");
    }

    /** The quality model is needed when the algorithm section carries a quality config. */
    public boolean enableQualityConfig() {
        return algorithm != null && algorithm.get("qualityConfig") != null;
    }
}
