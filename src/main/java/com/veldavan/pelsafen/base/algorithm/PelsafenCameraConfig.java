package com.veldavan.pelsafen.base.algorithm;

import android.graphics.Rect;

/** The camera as the algorithm is configured with it: the region of the frame to look in. */
public class PelsafenCameraConfig {
    public Rect roiRect;
}
