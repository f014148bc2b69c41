// Stand-in for the native face engine of libpelsafen behind PelsafenFaceService: it finds a usable face from each frame's luminance, runs the liveness action and the colour flash, encodes the best frame as the evidence and signs the collect info.
package com.veldavan.pelsafen.base.face;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.model.FaceInfo;
import com.veldavan.pelsafen.base.algorithm.TGFrame;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A frame is looked at on its Y plane: the face is the middle third, usable when it stands out
 * from the rest by FACE_CONTRAST and the frame's mean lies within LIGHT. ACTION_FRAMES usable
 * frames in a row complete the action (the first half asks to hold still, the second half for the
 * action); a colour flash (PhotinusLiveness) then shows COLOURS, one a frame, and waits for the
 * light photo (state 111). Tips are the face states 1 no face, 8 light, 11 blink, 12 hold still,
 * 14/15 turn, 100 colour flash. The evidence is the best frame as a JPEG (elementContentBitmap) and
 * encoded with its meta, whose collect info is the app's answer (elementContent: {"a": meta,
 * "content": Base64 JPEG}).
 */
final class PelsafenEngine {
    static final int ACTION_FRAMES = 10;
    static final int FACE_CONTRAST = 25;
    static final int[] LIGHT = {60, 220};
    static final String[] COLOURS = {"#FF2020", "#20FF20", "#2020FF"};
    static final List<String> ACTIONS = Arrays.asList("NoLiveness", "zfaceBlinkLiveness", "LeftYawLiveness",
            "RightYawLiveness", "", "LipMovementLiveness", "PhotinusLiveness", "NearFarLiveness", "EquipmentLiveness");

    private final PelsafenFaceCallback callback;
    private int action;
    private boolean photinus;
    private boolean collectCases;
    private boolean mirror;
    private int good;
    /** -1 before the colour flash, then the next colour to show. */
    private int colour = -1;
    private boolean waitingForLight;
    private boolean done;
    private TGFrame best;
    private PelsafenFaceAttr bestAttr;
    private final List<PelsafenFaceInfo> kept = new ArrayList<>();

    PelsafenEngine(PelsafenFaceCallback callback) {
        this.callback = callback;
    }

    boolean init(String extraConfig, JSONObject algorithm) {
        JSONArray combination = algorithm != null ? algorithm.getJSONArray("liveness_combination") : null;
        for (int i = 0; combination != null && i < combination.size(); i++) {
            int code = ACTIONS.indexOf(combination.getString(i));
            if (code == 6) {
                photinus = true;
            } else if (code > 0 && action == 0) {
                action = code;
            }
        }
        JSONObject extra = JSON.parseObject(extraConfig);
        collectCases = extra != null && extra.get("captureConfig") != null;
        return true;
    }

    boolean config(Map<String, Object> config) {
        mirror = "true".equals(config.get("is_mirror"));
        return true;
    }

    void process(List<TGFrame> frames) {
        if (done || waitingForLight || frames == null || frames.isEmpty()) {
            return;
        }
        TGFrame frame = frames.get(0);
        long all = 0, middle = 0;
        int count = 0, inMiddle = 0;
        for (int y = 0; y < frame.height; y += 4) {
            for (int x = 0; x < frame.width; x += 4) {
                int luma = frame.data[y * frame.width + x] & 0xff;
                all += luma;
                count++;
                if (x > frame.width / 3 && x < frame.width * 2 / 3 && y > frame.height / 3 && y < frame.height * 2 / 3) {
                    middle += luma;
                    inMiddle++;
                }
            }
        }
        long mean = all / count;
        long contrast = Math.abs(middle / inMiddle - (all - middle) / (count - inMiddle));
        PelsafenFaceAttr attr = new PelsafenFaceAttr();
        attr.hasFace = contrast >= FACE_CONTRAST;
        attr.faceId = attr.hasFace ? 1 : 0;
        attr.confidence = Math.min(1f, contrast / 100f);
        boolean lit = mean >= LIGHT[0] && mean <= LIGHT[1];
        attr.quality = lit ? attr.confidence : attr.confidence / 4;
        PelsafenFaceState state = new PelsafenFaceState();
        state.targetFaceRegion = 1 / 3f;
        state.staticMessage = colour >= 0 ? 6 : action;
        if (!attr.hasFace || !lit) {
            good = 0;
            kept.clear();
            state.messageCode = attr.hasFace ? 8 : 1;
            callback.onStateUpdated(state, attr, null);
            if (colour > 0) {
                colour = 0;
                callback.onEvent(-47, event());
            }
            return;
        }
        good++;
        if (best == null || attr.quality > bestAttr.quality) {
            best = copy(frame);
            bestAttr = attr;
        }
        if (colour < 0) {
            kept.add(info(copy(frame)));
            state.messageCode = good <= ACTION_FRAMES / 2 ? 12 : action == 1 ? 11 : action == 2 ? 14 : action == 3 ? 15 : 12;
            callback.onStateUpdated(state, attr, null);
            if (good >= ACTION_FRAMES && photinus) {
                colour = 0;
                callback.onEvent(-45, event());
            } else if (good >= ACTION_FRAMES) {
                complete();
            }
            return;
        }
        state.messageCode = 100;
        callback.onStateUpdated(state, attr, null);
        if (colour < COLOURS.length) {
            Map<String, Object> shown = event();
            shown.put("message", COLOURS[colour++]);
            callback.onEvent(-44, shown);
        } else {
            waitingForLight = true;
            callback.onEvent(-46, event());
            callback.onEvent(-48, event());
        }
    }

    void setState(int code, String value) {
        if (code == 107) {
            reset();
        } else if (code == 111 && waitingForLight) {
            waitingForLight = false;
            complete();
        }
    }

    void reset() {
        good = 0;
        colour = -1;
        waitingForLight = false;
        done = false;
        best = null;
        bestAttr = null;
        kept.clear();
    }

    void release() {
        done = true;
    }

    /** SHA-256 of the collect info, as hex. */
    String sign(String collectInfo) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(collectInfo).getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }

    private void complete() {
        done = true;
        callback.onEncodeLoading();
        callback.onEncodeFaceInfo(Collections.singletonList(info(best)), new APICallback<String>() {
            @Override
            public void onSuccess(String collectInfo) {
                finish(collectInfo);
            }

            @Override
            public void onError(String code, String message, String type) {
                finish(null);
            }
        });
    }

    private void finish(String collectInfo) {
        Bitmap bitmap = toBitmap(best);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] image = jpeg.toByteArray();
        JSONObject meta = new JSONObject();
        meta.put("serialize", 1);
        meta.put("type", "zface");
        meta.put("score", Collections.singletonMap("quality", bestAttr.quality));
        meta.put("collectInfo", collectInfo != null ? JSON.parseObject(collectInfo) : new JSONObject());
        JSONObject encoded = new JSONObject();
        encoded.put("a", meta);
        encoded.put("content", Base64.getEncoder().encodeToString(image));
        byte[] content = encoded.toJSONString().getBytes(StandardCharsets.UTF_8);
        FaceInfo face = new FaceInfo();
        face.confidence = bestAttr.confidence;
        face.rect = new Rect(bitmap.getWidth() / 3, bitmap.getHeight() / 3, bitmap.getWidth() * 2 / 3, bitmap.getHeight() * 2 / 3);
        Map<String, Object> info = new HashMap<>();
        info.put("elementContent", content);
        info.put("elementContentMd5", String.format("%032x", new BigInteger(1, md5(content))));
        info.put("elementContentBitmap", image);
        info.put("elementContentAttr", bestAttr);
        info.put("elementFaceAttr", face);
        info.put("collectInfoSig", sign(collectInfo));
        callback.onEncryptUploadInfo(info);
        callback.onHighQualityFrame(bitmap, bestAttr);
        if (collectCases) {
            PelsafenPairFaceInfo pair = new PelsafenPairFaceInfo();
            pair.faceInfos = new ArrayList<>(kept);
            JSONObject caseInfo = new JSONObject();
            caseInfo.put("action", ACTIONS.get(action));
            caseInfo.put("frames", kept.size());
            caseInfo.put("quality", bestAttr.quality);
            Map<String, String> data = new HashMap<>();
            data.put("metaInfo", caseInfo.toJSONString());
            callback.onNativeDataUpdate(100, Collections.singletonList(pair), data);
        }
        callback.onComplete(0, best.data, null, mirror);
    }

    private static Map<String, Object> event() {
        Map<String, Object> extras = new HashMap<>();
        extras.put("message", "PhotinusLiveness");
        return extras;
    }

    private static TGFrame copy(TGFrame frame) {
        TGFrame copy = new TGFrame(java.nio.ByteBuffer.wrap(frame.data.clone()), frame.width, frame.height,
                frame.rotation, frame.frameMode, frame.sensorMode);
        copy.meta = frame.meta;
        return copy;
    }

    private static PelsafenFaceInfo info(TGFrame frame) {
        PelsafenFaceInfo info = new PelsafenFaceInfo();
        info.frame = frame;
        return info;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            return new byte[16];
        }
    }

    /** NV21 to an upright ARGB bitmap. */
    private static Bitmap toBitmap(TGFrame frame) {
        int w = frame.width, h = frame.height;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int luma = frame.data[y * w + x] & 0xff;
                int chroma = w * h + (y / 2) * w + (x & ~1);
                int v = (frame.data[chroma] & 0xff) - 128, u = (frame.data[chroma + 1] & 0xff) - 128;
                argb[y * w + x] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        if (frame.rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(frame.rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
