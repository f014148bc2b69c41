package com.veldavan.pelsafen.base.face;

import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.network.APICallback;
import com.veldavan.pelsafen.base.algorithm.PelsafenCommonConfig;
import com.veldavan.pelsafen.base.algorithm.TGDepthFrame;
import com.veldavan.pelsafen.base.algorithm.TGFrame;

import java.util.List;
import java.util.Map;

/**
 * The face algorithm: it looks at the frames it is given, tells its callback what to show and
 * what happened, and encodes and signs the evidence. The work is done by the native engine; this
 * is its Java side. updateNativeState codes: 102 face region, 103-105 detection switches, 106 live
 * action, 107 retry count, 108 timeout, 109 user close, 111 light photo of the colour flash.
 */
public class PelsafenFaceService {
    private final PelsafenEngine engine;

    public PelsafenFaceService(PelsafenFaceCallback callback) {
        engine = new PelsafenEngine(callback);
    }

    /** The session's settings and its algorithm section ("liveness_combination"). */
    public boolean init(PelsafenCommonConfig config, JSONObject algorithm) {
        return engine.init(config.extraConfig, algorithm);
    }

    /** Camera settings: "is_mirror", "camera_config", and the screen's "faceArea". */
    public boolean config(Map<String, Object> config) {
        return engine.config(config);
    }

    public void processImage(List<TGFrame> frames, TGDepthFrame depth) {
        engine.process(frames);
    }

    public void updateNativeState(int code, String value) {
        engine.setState(code, value);
    }

    /** Starts the capture over. */
    public void reset() {
        engine.reset();
    }

    public void release() {
        engine.release();
    }

    public void getCollectionSig(String collectInfo, APICallback<String> callback) {
        callback.onSuccess(engine.sign(collectInfo));
    }
}
