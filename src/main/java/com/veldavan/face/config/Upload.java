package com.veldavan.face.config;

/** Upload and capture settings of the client config. */
public class Upload {
    public Object captureConfig;
    public boolean encryptionDegrade;
    public boolean chameleonFrameEnable;
    public boolean photinusPicture = true;
    public Boolean isMirror;
    public int desiredWidth;
}
