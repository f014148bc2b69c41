package com.veldavan.pelsafen.base.face;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.veldavan.face.network.APICallback;
import com.veldavan.pelsafen.base.PelsafenAttr;
import com.veldavan.pelsafen.base.PelsafenState;

import java.util.List;
import java.util.Map;

/** What the face algorithm tells the app, and asks of it, while it runs. */
public interface PelsafenFaceCallback {
    /** The state and attributes of each frame it looked at. */
    boolean onStateUpdated(PelsafenState state, PelsafenAttr attr, Map extras);

    /** Events: 1001 done, -42..-48 actions and colour flash, -1..-4 errors. */
    boolean onEvent(int event, Map<String, Object> extras);

    boolean onHighQualityFrame(Bitmap bitmap, PelsafenAttr attr);

    /** The evidence is encoded next. */
    void onEncodeLoading();

    /** Asks the app to encode the faces as evidence; answer with the collect info, or null. */
    void onEncodeFaceInfo(List<PelsafenFaceInfo> faceInfos, APICallback<String> callback);

    /** The encoded evidence: elementContent, elementContentMd5, elementContentBitmap, ... */
    void onEncryptUploadInfo(Map<String, Object> info);

    boolean onComplete(int code, byte[] frame, byte[] depth, boolean mirror);

    void onAsyncUpload(int code, byte[] frame, byte[] depth, boolean mirror);

    /** Data for the app to upload; type 100 is a collected case with its "metaInfo". */
    void onNativeDataUpdate(int type, List<PelsafenPairFaceInfo> pairs, Map<String, String> data);

    /** The collect info to sign, without the keys listed. */
    String getCaptureCollectInfo(List<String> excludedKeys);

    PointF onAlignDepthPoint(PointF point);

    void onError(Throwable error);
}
