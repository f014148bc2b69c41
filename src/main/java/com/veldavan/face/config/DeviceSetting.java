package com.veldavan.face.config;

/**
 * Camera and algorithm orientation for devices within an API range. The default is automatic for
 * both, on every API level.
 */
public class DeviceSetting {
    public int minApiLevel = 0;
    public int maxApiLevel = Integer.MAX_VALUE;
    public boolean cameraAuto = true;
    public int cameraID;
    public boolean algorithmAuto = true;
    public int algorithmAngle;

    public int getMinApiLevel() {
        return minApiLevel;
    }

    public int getMaxApiLevel() {
        return maxApiLevel;
    }

    public boolean isCameraAuto() {
        return cameraAuto;
    }

    public int getCameraID() {
        return cameraID;
    }

    public boolean isAlgorithmAuto() {
        return algorithmAuto;
    }

    public int getAlgorithmAngle() {
        return algorithmAngle;
    }
}
