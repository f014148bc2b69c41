/*
 * run fails early when no frame lies at or past startIndex, else encodes, logs the frame count and
 * file size, and reports the path; a throwable from encoding or from onUploaded itself ends in
 * onFailed. encode runs one loop that feeds at most one input buffer per pass and then drains
 * every ready output buffer, with an empty end-of-stream input after the last frame. The muxer
 * starts only when the encoder reports its output format. startIndex, width and height are read in
 * run, so set them before start().
 */
package faceverify;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.camera.CameraData;
import app.pelsafen.capture.FaceSessionManager;
import app.task.TaskExecutor;

import com.veldavan.face.log.RecordService;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encodes camera frames (CameraData, NV21) from startIndex on into an H.264 video in an mp4 file,
 * "<name>.mp4" in the cache folder, with MediaCodec and MediaMuxer on a task thread, then hands
 * the file's path to the callback (onFailed when there is no frame or the encoder fails).
 */
public final class VideoUploadTask implements Runnable {
    /**
     * Frames are stamped at this fixed rate, not by capture time: frame k after startIndex gets
     * k*1000000/15 µs, so the 30th lands at 2 s.
     */
    private static final int FRAME_RATE = 15;

    public final List<CameraData> frames;
    public final String name;
    public final UploadCallback callback;
    public int startIndex;
    /** The frames' size; 0 takes the first frame's. */
    public int width;
    public int height;
    /** The frames' colour mode (CameraData.colorFrameMode); ProbeConstants.DEFAULT_MODE is NV21. */
    public int mode;

    public VideoUploadTask(List frames, String name, UploadCallback callback) {
        this.frames = frames;
        this.name = name;
        this.callback = callback;
    }

    public void start() {
        TaskExecutor.execute(this);
    }

    @Override
    public void run() {
        try {
            File file = new File(FaceSessionManager.getInstance().getContextOrInit().getCacheDir(), name + ".mp4");
            // With 5 frames and startIndex 5 nothing is left to encode, so this throws and the
            // catch reports onFailed.
            if (frames == null || frames.size() <= startIndex) {
                throw new IllegalStateException("no frames");
            }
            encode(file);
            RecordService.getInstance().recordEvent(2, "makeVideo", "name", name, "frames",
                    String.valueOf(frames.size() - startIndex), "size", String.valueOf(file.length()));
            callback.onUploaded(file.getAbsolutePath(), null);
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
            callback.onFailed();
        }
    }

    private void encode(File file) throws Exception {
        CameraData first = frames.get(startIndex);
        // Every frame is converted at this one size; a shorter buffer leaves the rest of the frame
        // zero, a longer one is cut.
        int w = width > 0 ? width : first.colorWidth;
        int h = height > 0 ? height : first.colorHeight;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Bit rate follows the picture size: 640x480 gives 640*480*4 = 1228800 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // The interval is in seconds, so one key frame each second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        MediaMuxer muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int track = -1;
        int next = startIndex;
        boolean done = false;
        try {
            while (!done) {
                // next may reach frames.size(), one past the last frame, so a final input can
                // carry end of stream; after that no input is asked for.
                int in = next <= frames.size() ? codec.dequeueInputBuffer(10000) : -1;
                if (in >= 0) {
                    long timeUs = (next - startIndex) * 1000000L / FRAME_RATE;
                    if (next == frames.size()) {
                        codec.queueInputBuffer(in, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        byte[] yuv = toSemiPlanarUv(frames.get(next), w, h);
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        buffer.clear();
                        buffer.put(yuv);
                        codec.queueInputBuffer(in, 0, yuv.length, timeUs, 0);
                    }
                    next++;
                }
                // Drains until nothing is ready within 10 ms or the end-of-stream buffer comes
                // out; negative codes other than a format change are passed over.
                for (int out; !done && (out = codec.dequeueOutputBuffer(info, 10000)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The track needs the encoder's actual output format, so the muxer can
                        // only start here, before any sample is written.
                        track = muxer.addTrack(codec.getOutputFormat());
                        muxer.start();
                    } else if (out >= 0) {
                        // Codec-config buffers hold data the output format already carries, so
                        // only samples with data, after the track exists, are written.
                        if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            muxer.writeSampleData(track, codec.getOutputBuffer(out), info);
                        }
                        // Each dequeued buffer is released whether written or not, so the encoder
                        // keeps output buffers to fill.
                        codec.releaseOutputBuffer(out, false);
                        done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    }
                }
            }
        } finally {
            codec.stop();
            codec.release();
            // Stopping is valid only after start, which happens together with addTrack; without a
            // track only release runs.
            if (track >= 0) {
                muxer.stop();
            }
            muxer.release();
        }
    }

    /** NV21 (Y, then V and U interleaved) to the encoder's YUV420 semi-planar (Y, then U and V). */
    private static byte[] toSemiPlanarUv(CameraData frame, int w, int h) {
        // The duplicate has its own position, so rewinding it reads from the start without moving
        // the frame's buffer.
        ByteBuffer source = frame.colorBuffer.duplicate();
        source.rewind();
        // w*h luma bytes plus half as many chroma bytes: 640x480 gives 460800.
        byte[] yuv = new byte[w * h * 3 / 2];
        source.get(yuv, 0, Math.min(yuv.length, source.remaining()));
        // Swaps each chroma pair after the luma plane, V,U to U,V; i + 1 < length stops before a
        // lone last byte.
        for (int i = w * h; i + 1 < yuv.length; i += 2) {
            byte v = yuv[i];
            yuv[i] = yuv[i + 1];
            yuv[i + 1] = v;
        }
        return yuv;
    }
}
