package com.veldavan.pelsafen.base.face;

import com.veldavan.pelsafen.base.algorithm.TGFrame;

/** A face the algorithm keeps as evidence, with the frame it is on. */
public class PelsafenFaceInfo {
    public TGFrame frame;
}
