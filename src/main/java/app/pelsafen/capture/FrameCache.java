package app.pelsafen.capture;

import android.graphics.Bitmap;

import app.camera.CameraData;
import app.face.model.FrameUtils;

import com.veldavan.pelsafen.base.face.PelsafenFaceAttr;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The last preview frame and what the face algorithm said about the recent ones: the screen's
 * overlay shows the frame, the log describes a failed attempt, and the best frame of the attempt is
 * kept.
 */
public final class FrameCache {
    public static FrameCache instance = new FrameCache();

    /** At most ClientConfigUtil.faceAttrHistorySize() + 1 of the latest attributes. */
    public final List<PelsafenFaceAttr> attrHistory = new CopyOnWriteArrayList<>();
    /** NV21, as the camera delivered it. */
    public byte[] frameBytes;
    public int frameWidth;
    public int frameHeight;
    public int frameRotation;
    public byte[] bestFrameBytes;
    public PelsafenFaceAttr bestAttr;
    /** The last bitmap made by toBitmap. */
    public Bitmap cachedBitmap;

    /** For the log: how many recent frames, how many had a face, the best quality among them. */
    public String describe() {
        int faces = 0;
        float best = 0f;
        for (PelsafenFaceAttr attr : attrHistory) {
            faces += attr.hasFace ? 1 : 0;
            best = Math.max(best, attr.quality);
        }
        return "frames=" + attrHistory.size() + " faces=" + faces + " bestQuality=" + best;
    }

    /** A copy of the last frame. */
    public byte[] snapshot() {
        byte[] frame = frameBytes;
        return frame != null ? frame.clone() : null;
    }

    /** An NV21 frame as an upright bitmap, or null. */
    public Bitmap toBitmap(byte[] nv21, int width, int height, int rotation) {
        if (nv21 == null) {
            return null;
        }
        CameraData frame = new CameraData(ByteBuffer.wrap(nv21), width, height, width, height);
        frame.previewFormat = rotation;
        cachedBitmap = FrameUtils.decodeYuvFrame(frame);
        return cachedBitmap;
    }

    /** Forgets the attempt: its attributes and its best frame. */
    public void reset() {
        attrHistory.clear();
        bestFrameBytes = null;
        bestAttr = null;
    }
}
