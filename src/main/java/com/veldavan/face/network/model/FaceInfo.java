package com.veldavan.face.network.model;

/** A face found in the evidence image: its box, the detector confidence and feature version. */
public class FaceInfo {
    public float confidence;
    public android.graphics.Rect rect;
    public String feaVersion;
}
