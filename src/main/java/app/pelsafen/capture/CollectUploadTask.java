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

/**
 * Uploads one collection case, a video plus metadata, to OSS. It always lowers pendingUploads and
 * submits CollectFinishTask at the end, whatever the upload results.
 */
public final class CollectUploadTask implements Runnable
{
    public final PelsafenVerifyController controller;
    public final List<PelsafenPairFaceInfo> pairFaceInfos;
    public final Map<String, String> extras;

    public void uploadCollectFiles(String videoFileName, int displayRotation)
    {
        final PelsafenVerifyController sessionController = controller;
        OSSConfig config = FaceSessionManager.getInstance().getOssConfigOrFetch();
        String baseName = Strings.concat("faceCollect_", displayRotation);
        boolean useHttpUploader = FaceSessionManager.getInstance().isHttpUrlUpload();
        String videoObject = null;
        String metaObject = "NULL";
        OssUploader.UploadResponse uploadResult = null;
        OssUploader.UploadResponse infoFileResult = null;
        if (config != null)
        {
            OSSConfig cfg = config;
            // The video is uploaded only when a file path exists and every endpoint, credential
            // and bucket field is non-null.
            if (null != videoFileName && null != cfg.OssEndPoint && null != cfg.AccessKeyId)
            {
                if (null != cfg.AccessKeySecret && null != cfg.SecurityToken && null != cfg.BucketName)
                {
                    videoObject = DataUtils.generateFileName(cfg.FileNamePrefix, baseName, "mp4");
                    File videoFile = new File(videoFileName);
                    byte[] videoData = FaceUtils.readFileBytes(videoFile);
                    if (useHttpUploader)
                    {
                        uploadResult = HttpUrlUploader.putByHttpUrlConnection(cfg.OssEndPoint, cfg.AccessKeyId, cfg.AccessKeySecret, cfg.SecurityToken, cfg.BucketName, videoObject, baseName, videoData);
                    }
                    else
                    {
                        uploadResult = OkHttpUploader.putByOkHttp(cfg.OssEndPoint, cfg.AccessKeyId, cfg.AccessKeySecret, cfg.SecurityToken, cfg.BucketName, videoObject, cfg.ossIpAddress, baseName, videoData);
                    }
                }
            }
            // The metadata object name is generated whenever a config exists, but it is logged
            // only when an upload was attempted.
            metaObject = DataUtils.generateFileName(cfg.FileNamePrefix, "faceCollect", "json");

            if (null != extras.get("metaInfo") && null != cfg.OssEndPoint && null != cfg.AccessKeyId)
            {
                if (null != cfg.AccessKeySecret && null != cfg.SecurityToken && null != cfg.BucketName)
                {
                    final String metaContent = extras.get("metaInfo");
                    // The bytes use the platform default charset.
                    final byte[] metaPayload = metaContent.getBytes();
                    if (useHttpUploader)
                    {
                        infoFileResult = HttpUrlUploader.putByHttpUrlConnection(cfg.OssEndPoint, cfg.AccessKeyId, cfg.AccessKeySecret, cfg.SecurityToken, cfg.BucketName, metaObject, baseName, metaPayload);
                    }
                    else
                    {
                        infoFileResult = OkHttpUploader.putByOkHttp(cfg.OssEndPoint, cfg.AccessKeyId, cfg.AccessKeySecret, cfg.SecurityToken, cfg.BucketName, metaObject, cfg.ossIpAddress, baseName, metaPayload);
                    }
                }
            }
        }

        RecordService.getInstance().recordEvent(2, "faceCaseCollect", "bucketName",
                (config != null ? config.BucketName : "NULL"), "videoFileName",
                (videoObject == null ? "Null" : videoObject), "isVideoSuccess",
                (uploadResult == null ? "Null" : String.valueOf(uploadResult.success)),
                "metaInfoFileName", (infoFileResult == null ? "Null" : metaObject), "isMetaInfoSuccess",
                (infoFileResult != null ? String.valueOf(infoFileResult.success) : "Null"));

        // This runs on every path, so each increment made in onNativeDataUpdate is matched by one
        // decrement.
        sessionController.pendingUploads.addAndGet(-1);
        TaskExecutor.submit(new CollectFinishTask(sessionController));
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
        // Only the first frame of the first pair is checked. Without pixel data, the metadata is
        // uploaded with no video and rotation 0.
        if (pairFaceInfos.get(0).faceInfos != null && pairFaceInfos.get(0).faceInfos.size() > 0 && pairFaceInfos.get(0).faceInfos.get(0).frame.data != null && pairFaceInfos.get(0).faceInfos.get(0).frame.data.length > 0)
        {
            List frames = FrameCollector.toFrames(pairFaceInfos.get(0).faceInfos);
            // The current time in milliseconds is used as the video name prefix.
            String tag = Strings.newBuilder("").append(System.currentTimeMillis()).toString();
            {
                String namePrefix = tag;

                CollectUploadCallback callback = new CollectUploadCallback(this);
                VideoUploadTask videoUploadTask = new VideoUploadTask(frames, namePrefix, callback);
                int width = pairFaceInfos.get(0).faceInfos.get(0).frame.width;
                int height = pairFaceInfos.get(0).faceInfos.get(0).frame.height;
                videoUploadTask.startIndex = 0;
                videoUploadTask.width = width;
                videoUploadTask.height = height;
                videoUploadTask.mode = ProbeConstants.DEFAULT_MODE;
                videoUploadTask.start();
            }
        }
        else
        {
            uploadCollectFiles(null, 0);
        }
    }
}
