/*
 * Holds one camera frame in public mutable fields: a color buffer with its size, frame mode and
 * format, an optional depth buffer with its size, the preview size and a mirror flag. The full
 * constructor builds a color-only frame with no depth and no mirroring, and the no-argument one
 * leaves every field at its Java default.
 */
package app.camera;

import app.util.Strings;

import java.nio.ByteBuffer;

public final class CameraData {
  public ByteBuffer colorBuffer;
  public int colorWidth;
  public int colorHeight;
  public int colorFrameMode;
  public int previewFormat;

  public ByteBuffer depthBuffer;
  public int depthWidth;
  public int depthHeight;

  public int previewWidth;
  public int previewHeight;

  public boolean mirror;

  public CameraData(ByteBuffer data, int width, int height, int previewWidth, int previewHeight) {
    this.colorBuffer = data;
    this.colorWidth = width;
    this.colorHeight = height;
    this.colorFrameMode = 0;
    this.depthBuffer = null;
    this.depthWidth = 0;
    this.depthHeight = 0;
    this.previewWidth = previewWidth;
    this.previewHeight = previewHeight;
    this.mirror = false;
  }

  public CameraData() {}

  @Override
  public final String toString() {
    // The buffers and previewFormat are left out of the string.
    return Strings.newBuilder("CameraData{, mColorWidth=")
        .append(colorWidth)
        .append(", mColorHeight=")
        .append(colorHeight)
        .append(", mColorFrameMode=")
        .append(colorFrameMode)
        .append(", mDepthWidth=")
        .append(depthWidth)
        .append(", mDepthHeight=")
        .append(depthHeight)
        .append(", mPreviewWidth=")
        .append(previewWidth)
        .append(", mPreviewHeight=")
        .append(previewHeight)
        .append(", mMirror=")
        .append(mirror)
        .append('}')
        .toString();
  }
}
