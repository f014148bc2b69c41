package faceverify;

import android.graphics.Bitmap;

import app.camera.CameraData;
import app.face.model.DataUtils;
import app.face.model.FrameUtils;
import app.task.TaskExecutor;

import com.veldavan.pelsafen.base.algorithm.TGFrame;
import com.veldavan.pelsafen.base.face.PelsafenFaceInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes the evidence of the face the algorithm hands over, on a task thread: the face frame as a
 * JPEG, listed in the collect info under "faceEvidence" with its MD5. Size and rotation are -1
 * until known. Once cancelled (the screen closed) it reports nothing.
 */
public final class FrameCollector implements Runnable {
    public final List<EvidenceItem> evidenceItems = new CopyOnWriteArrayList<>();
    /** Further entries of the collect info; made by prepareEvidence. */
    public List<EvidenceItem> extraItems;
    public int rotation = -1;
    public int width = -1;
    public int height = -1;
    public int faceIndex;
    public PelsafenFaceInfo faceInfo;
    public FrameDataCallback dataCallback;
    public long startTime;
    public boolean cancelled;

    public void start() {
        TaskExecutor.execute(this);
    }

    @Override
    public void run() {
        Bitmap bitmap = FrameUtils.decodeYuvFrame(toFrames(java.util.Collections.singletonList(faceInfo)).get(0));
        byte[] jpeg = bitmap != null ? DataUtils.bitmapToJpegBytes(bitmap) : null;
        if (jpeg != null) {
            EvidenceItem item = new EvidenceItem();
            item.key = "faceEvidence";
            item.fileId = item.key;
            item.value = DataUtils.computeMd5(jpeg);
            item.size = jpeg.length;
            item.data = jpeg;
            evidenceItems.add(item);
        }
        synchronized (this) {
            if (cancelled) {
                return;
            }
        }
        dataCallback.onEvidenceReady(this);
    }

    /** The extra entries, none beyond the face evidence here. */
    public void prepareEvidence() {
        if (extraItems == null) {
            extraItems = new ArrayList<>();
        }
    }

    public EvidenceItem getEvidence() {
        return evidenceItems.isEmpty() ? null : evidenceItems.get(0);
    }

    /** The faces' frames as camera frames (NV21, rotation in previewFormat), e.g. for a video. */
    public static List<CameraData> toFrames(List<PelsafenFaceInfo> faceInfos) {
        List<CameraData> frames = new ArrayList<>();
        for (PelsafenFaceInfo info : faceInfos) {
            TGFrame frame = info.frame;
            CameraData data = new CameraData(ByteBuffer.wrap(frame.data), frame.width, frame.height, frame.width, frame.height);
            data.previewFormat = frame.rotation;
            frames.add(data);
        }
        return frames;
    }
}
