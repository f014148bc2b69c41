package com.veldavan.pelsafen.base.algorithm;

import java.nio.ByteBuffer;

/** A colour frame for the algorithm: NV21 bytes, size, rotation, frame and sensor mode, metadata. */
public class TGFrame {
    public byte[] data;
    public int width;
    public int height;
    public int rotation;
    public int frameMode;
    public int sensorMode;
    /** JSON the algorithm keeps with the frame, e.g. the colour shown and the light sensor. */
    public String meta;

    public TGFrame(ByteBuffer buffer, int width, int height, int rotation, int frameMode, int sensorMode) {
        this.data = buffer.array();
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.frameMode = frameMode;
        this.sensorMode = sensorMode;
    }
}
