package com.veldavan.pelsafen.base.algorithm;

import java.nio.ByteBuffer;

/** A depth frame for the algorithm, from a camera that has one. */
public class TGDepthFrame {
    public ByteBuffer data;
    public int width;
    public int height;
    public int rotation;

    public TGDepthFrame(ByteBuffer data, int width, int height, int rotation) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }
}
