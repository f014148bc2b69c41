/*
 * Uploads one collect session's video and its metadata JSON to object storage, logs the outcome,
 * then signals the controller. run() checks the first paired face for frame data. If there is
 * data, it encodes the frames into a video through VideoUploadTask. CollectUploadCallback then
 * calls uploadCollectFiles with the video path and the first frame's rotation. Without frame data,
 * run() calls uploadCollectFiles at once with no video. uploadCollectFiles undoes the
 * pendingUploads increment that onNativeDataUpdate made before submitting this task, then queues a
 * CollectFinishTask.
 */
package app.pelsafen.capture;

import app.face.model.DataUtils;
import app.face.model.HttpUrlUploader;
import app.face.model.OkHttpUploader;
import app.face.model.OssUploader;
import app.faceverify.FaceUtils;
import app.probe.ProbeConstants;
import app.task.TaskExecutor;
import app.util.Strings;

import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.pelsafen.base.face.PelsafenPairFaceInfo;

import faceverify.CollectFinishTask;
import faceverify.FrameCollector;
import faceverify.VideoUploadTask;

import java.io.File;
import java.util.List;
import java.util.Map;

public final class CollectUploadTask implements Runnable
{
    public final PelsafenVerifyController controller;
    public final List<PelsafenPairFaceInfo> pairFaceInfos;
    public final Map<String, String> extras;

    /**
     * The video upload needs a file path and five OSS config fields: endpoint, key id, secret,
     * token and bucket. The metadata upload needs the extras entry "metaInfo" and the same fields.
     * When anything is missing, that upload is skipped without an error and its response stays
     * null. A null config skips both. In every case the method still reaches the logging, the
     * counter decrement and the finish task at the end.
     */
    public void uploadCollectFiles(String videoFileName, int displayRotation)
    {
        OSSConfig config = FaceSessionManager.getInstance().getOssConfigOrFetch();
        // The display rotation goes into the object base name; for example, rotation 90 gives
        // "faceCollect_90". The same baseName is passed to whichever uploader runs, for both the
        // video and the metadata.
        String baseName = Strings.concat("faceCollect_", displayRotation);
        // Chooses the HttpURLConnection-based uploader when set, otherwise the OkHttp one. Only
        // the OkHttp path also receives config.ossIpAddress.
        boolean useHttpUploader = FaceSessionManager.getInstance().isHttpUrlUpload();
        String videoObject = null;
        // "NULL" remains only when config is null. Once config exists, a generated metadata name
        // is assigned even if that upload is later skipped.
        String metaObject = "NULL";
        OssUploader.UploadResponse uploadResult = null;
        OssUploader.UploadResponse infoFileResult = null;
        if (config != null)
        {
            if (null != videoFileName && null != config.OssEndPoint && null != config.AccessKeyId)
            {
                if (null != config.AccessKeySecret && null != config.SecurityToken && null != config.BucketName)
                {
                    videoObject = DataUtils.generateFileName(config.FileNamePrefix, baseName, "mp4");
                    byte[] videoData = FaceUtils.readFileBytes(new File(videoFileName));
                    if (useHttpUploader)
                    {
                        uploadResult = HttpUrlUploader.putByHttpUrlConnection(config.OssEndPoint, config.AccessKeyId, config.AccessKeySecret, config.SecurityToken, config.BucketName, videoObject, baseName, videoData);
                    }
                    else
                    {
                        uploadResult = OkHttpUploader.putByOkHttp(config.OssEndPoint, config.AccessKeyId, config.AccessKeySecret, config.SecurityToken, config.BucketName, videoObject, config.ossIpAddress, baseName, videoData);
                    }
                }
            }
            // The metadata object name is generated whether or not "metaInfo" is present. The
            // event below reports it only when an upload was attempted, that is, when
            // infoFileResult is non-null.
            metaObject = DataUtils.generateFileName(config.FileNamePrefix, "faceCollect", "json");

            if (null != extras.get("metaInfo") && null != config.OssEndPoint && null != config.AccessKeyId)
            {
                if (null != config.AccessKeySecret && null != config.SecurityToken && null != config.BucketName)
                {
                    // String.getBytes() without a charset encodes with the platform default
                    // charset.
                    final byte[] metaPayload = extras.get("metaInfo").getBytes();
                    if (useHttpUploader)
                    {
                        infoFileResult = HttpUrlUploader.putByHttpUrlConnection(config.OssEndPoint, config.AccessKeyId, config.AccessKeySecret, config.SecurityToken, config.BucketName, metaObject, baseName, metaPayload);
                    }
                    else
                    {
                        infoFileResult = OkHttpUploader.putByOkHttp(config.OssEndPoint, config.AccessKeyId, config.AccessKeySecret, config.SecurityToken, config.BucketName, metaObject, config.ossIpAddress, baseName, metaPayload);
                    }
                }
            }
        }

        // Each skipped piece is logged as "Null". A skipped upload therefore reads differently
        // from an attempted one whose success flag is false. The bucket name is logged even when
        // neither upload ran.
        RecordService.getInstance().recordEvent(2, "faceCaseCollect", "bucketName",
                (config != null ? config.BucketName : "NULL"), "videoFileName",
                (videoObject == null ? "Null" : videoObject), "isVideoSuccess",
                (uploadResult == null ? "Null" : String.valueOf(uploadResult.success)),
                "metaInfoFileName", (infoFileResult == null ? "Null" : metaObject), "isMetaInfoSuccess",
                (infoFileResult != null ? String.valueOf(infoFileResult.success) : "Null"));

        // Balances the addAndGet(1) in onNativeDataUpdate. The finish task is submitted only after
        // the decrement, so by the time it runs the count already reflects this task.
        controller.pendingUploads.addAndGet(-1);
        TaskExecutor.submit(new CollectFinishTask(controller));
        RecordService.getInstance().flush(false);
    }

    public CollectUploadTask(PelsafenVerifyController controller, List<PelsafenPairFaceInfo> pairFaceInfos, Map<String, String> extras)
    {
        this.controller = controller;
        this.pairFaceInfos = pairFaceInfos;
        this.extras = extras;
    }

    @Override
    public void run()
    {
        // Only the first pair's first face frame is inspected. A null or empty faceInfos list, or
        // missing or empty pixel data, sends the task straight to the no-video branch.
        // pairFaceInfos.get(0) relies on onNativeDataUpdate passing a non-empty list.
        if (pairFaceInfos.get(0).faceInfos != null && pairFaceInfos.get(0).faceInfos.size() > 0 && pairFaceInfos.get(0).faceInfos.get(0).frame.data != null && pairFaceInfos.get(0).faceInfos.get(0).frame.data.length > 0)
        {
            List frames = FrameCollector.toFrames(pairFaceInfos.get(0).faceInfos);
            // The current epoch time in milliseconds, as a decimal string, becomes the video name
            // prefix.
            String namePrefix = Strings.newBuilder("").append(System.currentTimeMillis()).toString();
            CollectUploadCallback callback = new CollectUploadCallback(this);
            VideoUploadTask videoUploadTask = new VideoUploadTask(frames, namePrefix, callback);
            // Width and height come from the first face frame and are applied to the whole video.
            // Encoding starts at index 0 of the converted frames.
            int width = pairFaceInfos.get(0).faceInfos.get(0).frame.width;
            int height = pairFaceInfos.get(0).faceInfos.get(0).frame.height;
            videoUploadTask.startIndex = 0;
            videoUploadTask.width = width;
            videoUploadTask.height = height;
            videoUploadTask.mode = ProbeConstants.DEFAULT_MODE;
            videoUploadTask.start();
        }
        else
        {
            // No video is produced, but the upload step still runs. The metadata upload, the log
            // event, the counter decrement and the finish task all still happen, with the video
            // fields logged as "Null".
            uploadCollectFiles(null, 0);
        }
    }
}
