package com.veldavan.face.utils;

import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.config.AndroidClientConfig;

import app.pelsafen.capture.FaceSessionManager;

/**
 * Switches the server sets in the client's ext params, e.g. "HIDE_INTERRUPT_DIALOG": "true".
 * loadFromProtocol takes them from the stored protocol after init; clear drops them when the session
 * is reset.
 */
public final class ClientConfigUtil {
    private static JSONObject switches = new JSONObject();

    /** Takes the switches of the stored protocol's client config. */
    public static void loadFromProtocol() {
        AndroidClientConfig config = FaceSessionManager.getInstance().getAndroidClientConfig();
        JSONObject params = config != null ? config.clientExtParams : null;
        switches = params != null ? params : new JSONObject();
    }

    /** Drops the switches of the last session. */
    public static void clear() {
        switches = new JSONObject();
    }

    /** True when the switch is set to "true" or "1". */
    public static boolean isSwitchOn(String key) {
        String value = switches.getString(key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** True when the switch is set to "false" or "0"; an unset switch is neither on nor off. */
    public static boolean isSwitchOff(String key) {
        String value = switches.getString(key);
        return "false".equalsIgnoreCase(value) || "0".equals(value);
    }

    /** Whether the evidence collector encodes the faces the algorithm hands over ("EVIDENCE_COLLECT"). */
    public static boolean isEvidenceCollectOn() {
        return isSwitchOn("EVIDENCE_COLLECT");
    }

    /** How many recent face attributes the frame cache keeps for the log ("FACE_ATTR_HISTORY", 10 unset). */
    public static int faceAttrHistorySize() {
        return switches.containsKey("FACE_ATTR_HISTORY") ? switches.getIntValue("FACE_ATTR_HISTORY") : 10;
    }
}
