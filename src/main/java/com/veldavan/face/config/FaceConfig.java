package com.veldavan.face.config;

/** Custom UI settings of the liveness page; none are read yet. */
public class FaceConfig {
}
