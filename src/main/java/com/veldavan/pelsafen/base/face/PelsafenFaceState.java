package com.veldavan.pelsafen.base.face;

import com.veldavan.pelsafen.base.PelsafenState;

/**
 * The face algorithm's state on a frame: the tip (messageCode, e.g. 1 no face, 8 bad light, 11
 * blink, 12 hold still), the action under way (staticMessage, e.g. 1 blink, 6 colour flash) and the
 * share of the frame the face should fill.
 */
public class PelsafenFaceState extends PelsafenState {
    public int messageCode;
    public int staticMessage;
    public float targetFaceRegion;
}
