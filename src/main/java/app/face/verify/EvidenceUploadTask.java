/*
 * Gathers the captured face image and the other evidence from shared verify state
 * (PelsafenVerifyController.instance and FaceSessionManager), queues each item as an upload on the
 * controller's uploadHelper, and then starts network verification. The run ends early with an
 * error message if there is no face image or no upload config. Slots 0, 1, 2 and 5 are fixed: face
 * image, "photinusMetadataFileId", "photinusVideoFileId" and the main video. Every other file
 * takes a fresh id from OssUploadManager.nextRequestId(). If another protocol follows, the verify
 * task is enqueued and VerifyFinishTask is posted. Otherwise queued primary files are uploaded
 * through OssUploadTask before verification continues, or the task starts at once.
 */
package app.face.verify;

import android.text.TextUtils;

import app.face.model.DataUtils;
import app.pelsafen.capture.FaceSessionManager;
import app.pelsafen.capture.PelsafenVerifyController;

import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.log.MemoryService;
import com.veldavan.face.log.RecordService;
import com.veldavan.pelsafen.base.PelsafenBiometricInfo;

import app.task.TaskExecutor;

import face.verify.OssUploadTask;
import face.verify.UploadFiles;
import face.verify.VerifyTask;

import faceverify.ChameleonData;
import faceverify.EvidenceItem;
import faceverify.VerifyData;
import faceverify.VerifyResult;

import app.util.Strings;
import app.oss.upload.OssUploadManager;
import telemetry.TelemetryLogger;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EvidenceUploadTask implements Runnable {
    public final FaceVerifyController owner;

    public EvidenceUploadTask(FaceVerifyController controller) {
        owner = controller;
    }

    @Override
    public final void run() {
        FaceVerifyController controller = owner;

        // The config may be null; the face image is checked first, so a run missing both reports
        // Z6004, not Z1025.
        OSSConfig ossConfig = FaceSessionManager.getInstance().getOssConfigOrFetch();
        Objects.requireNonNull(controller);
        VerifyData verifyData = PelsafenVerifyController.instance.uploadData;
        // The alternate image is used only when the session enables it; the null check below
        // applies to whichever array was chosen.
        byte[] faceImage = FaceSessionManager.getInstance().isAlternateImageEnabled()
                ? verifyData.alternateImage : verifyData.faceImage;
        if (faceImage == null) {
            controller.sendErrorMessage("Z6004", null);
            return;
        } else if (ossConfig == null) {
            RecordService.getInstance()
                    .recordEvent(4, "uploadFaceImage", "status", "false", "errMsg", "ossConfig is invalid");
            controller.sendErrorMessage("Z1025", null);
            return;
        } else {
            TelemetryLogger.record(-291334075, null);
            // This re-reads the same uploadData field; its videoPath is used by the video steps
            // further down.
            VerifyData currentData = PelsafenVerifyController.instance.uploadData;
            if (FaceSessionManager.getInstance().isFaceImageUploadEnabled()) {
                // The face image always takes slot 0, under a key built from the config's
                // FileNamePrefix with "_0" and a ".jpeg" suffix.
                String fileName = Strings.appendAndBuild(new StringBuilder(), ossConfig.FileNamePrefix, "_0");
                controller.uploadHelper.addFile(0, ossConfig.BucketName, Strings.concat(fileName, ".jpeg"),
                        faceImage, ossConfig, false, fileName);
            }

            // Pictures
            VerifyResult pictureResult = PelsafenVerifyController.instance.verifyResult;
            List<EvidenceItem> pictures;
            if (pictureResult != null) {
                pictures = pictureResult.getPictures();
            } else {
                pictures = null;
            }
            VerifyResult metaInfoResult = PelsafenVerifyController.instance.verifyResult;
            // This has three states: null when there is no verify result, "" when biometricInfo or
            // its "verifyMetaInfo" extra is missing, and otherwise the extra's text.
            // TextUtils.isEmpty treats null and "" alike, so both skip the rewrite and the JSON
            // upload.
            String verifyMetaInfo;
            if (metaInfoResult != null) {
                PelsafenBiometricInfo biometricInfo = metaInfoResult.biometricInfo;
                if (biometricInfo != null) {
                    Map<String, String> extras = biometricInfo.extras;
                    if (extras != null && extras.containsKey("verifyMetaInfo")) {
                        verifyMetaInfo = metaInfoResult.biometricInfo.extras.get("verifyMetaInfo");
                    } else {
                        verifyMetaInfo = "";
                    }
                } else {
                    verifyMetaInfo = "";
                }
            } else {
                verifyMetaInfo = null;
            }
            if (pictures != null && pictures.size() > 0) {
                for (EvidenceItem item : pictures) {
                    int fileIndex = OssUploadManager.getInstance().nextRequestId();
                    // The stored name drops "multipic_" and gains "evidence_" for evidence items,
                    // so "multipic_left" with isEvidence becomes "evidence_left". The label still
                    // uses the unchanged item.name.
                    String name = new StringBuilder().append(item.isEvidence ? "evidence_" : "")
                            .append(item.name.replace("multipic_", "")).toString();
                    controller.uploadHelper.addFile(fileIndex, ossConfig.BucketName,
                            DataUtils.generateFileName(ossConfig.FileNamePrefix, name, "jpeg"), item.data, ossConfig, false,
                            item.name);
                    controller.uploadHelper.addLabel(item.name, fileIndex);
                    // Each occurrence of the item's uuid in the metadata text is replaced with the
                    // file name just queued for fileIndex. This needs addFile to have run first,
                    // so that findFileName can resolve it. replaceAll reads the uuid as a regular
                    // expression.
                    if (!TextUtils.isEmpty(verifyMetaInfo)) {
                        Map<String, String> itemExtras = item.extras;
                        if (itemExtras != null && itemExtras.get("uuid") != null) {
                            verifyMetaInfo = verifyMetaInfo.replaceAll(item.extras.get("uuid"),
                                    controller.uploadHelper.findFileName(fileIndex));
                        }
                    }
                }
            }
            // The metadata JSON is queued only after the picture loop, so it carries every uuid
            // substitution.
            if (!TextUtils.isEmpty(verifyMetaInfo)) {
                int fileIndex = OssUploadManager.getInstance().nextRequestId();
                controller.uploadHelper.addFile(fileIndex, ossConfig.BucketName,
                        DataUtils.generateFileName(ossConfig.FileNamePrefix, "verifyMetaInfo", "json"),
                        verifyMetaInfo.getBytes(), ossConfig, false, "verifyMetaInfo");
                controller.uploadHelper.addLabel("verifyMetaInfo", fileIndex);
            }

            // Main verification video; a "PK" header marks a zip archive
            String videoPath = currentData.videoPath;
            if (!TextUtils.isEmpty(videoPath)) {
                byte[] video = DataUtils.readFileBytes(videoPath);
                // The check needs at least three bytes. An unreadable or shorter file is logged
                // and skipped, and the upload still goes on without it.
                if (video != null && video.length > 2) {
                    String extension = video[0] == 80 && video[1] == 75 ? "zip" : "mp4";
                    // The main video always takes slot 5 and is the only file queued with the flag
                    // set to true.
                    controller.uploadHelper.addFile(5, ossConfig.BucketName,
                            DataUtils.generateFileName(ossConfig.FileNamePrefix, "verifyvideo", extension), video, ossConfig,
                            true, "verifyvideo");
                } else {
                    RecordService.getInstance()
                            .recordEvent(4, "uploadFaceVideo", "status", "false", "errMsg", "evidence is invalid");
                }
            }

            // Other videos
            VerifyResult videoResult = PelsafenVerifyController.instance.verifyResult;
            List<EvidenceItem> videos;
            if (videoResult != null) {
                videos = videoResult.videos;
            } else {
                videos = null;
            }
            if (videos != null) {
                for (EvidenceItem item : videos) {
                    // An entry whose path matches the main video is not read or queued again; it
                    // only adds a label for slot 5, using its alias when the alias is non-empty
                    // and its name otherwise.
                    if (TextUtils.equals(videoPath, item.path)) {
                        if (!TextUtils.isEmpty(item.alias)) {
                            controller.uploadHelper.addLabel(item.alias, 5);
                            continue;
                        }
                        controller.uploadHelper.addLabel(item.name, 5);
                        continue;
                    }
                    // Entries marked invalid are logged by name and skipped; valid entries of
                    // three or more readable bytes are queued.
                    if (item.isValid) {
                        byte[] video = DataUtils.readFileBytes(item.path);
                        if (video != null && video.length > 2) {
                            String extension = video[0] == 80 && video[1] == 75 ? "zip" : "mp4";
                            int fileIndex = OssUploadManager.getInstance().nextRequestId();
                            // The "photinusVideoFileId" entry is pinned to slot 2 in place of the
                            // fresh id drawn just above.
                            if ("photinusVideoFileId".equals(item.name)) {
                                fileIndex = 2;
                            }
                            // For example, "multipic_front" becomes "front" and
                            // "photinusVideoFileId" becomes "colorvideo". The label on the next
                            // step keeps the original item.name.
                            String name = item.name.replace("multipic_", "").replace("photinusVideoFileId", "colorvideo");
                            controller.uploadHelper.addFile(fileIndex, ossConfig.BucketName,
                                    DataUtils.generateFileName(ossConfig.FileNamePrefix, name, extension), video, ossConfig,
                                    false, name);
                            controller.uploadHelper.addLabel(item.name, fileIndex);
                        }
                    } else {
                        RecordService.getInstance()
                                .recordEvent(4, "uploadFaceVideo", "status", "false", "errMsg",
                                Strings.appendAndBuild(new StringBuilder(), item.name, " is invalid"));
                    }
                }
            }

            // Metadata files
            VerifyResult metaFileResult = PelsafenVerifyController.instance.verifyResult;
            List<EvidenceItem> metaFiles;
            if (metaFileResult != null) {
                metaFiles = metaFileResult.getMetaFiles();
            } else {
                metaFiles = null;
            }
            if (metaFiles != null) {
                for (EvidenceItem item : metaFiles) {
                    // Metadata files have no isValid check. Any file of three or more readable
                    // bytes is queued, and a shorter or unreadable one is skipped without a log
                    // entry.
                    byte[] content = DataUtils.readFileBytes(item.path);
                    if (content != null && content.length > 2) {
                        int fileIndex = OssUploadManager.getInstance().nextRequestId();
                        // The "photinusMetadataFileId" entry is pinned to slot 1 and stored as
                        // "colorinfo".
                        if ("photinusMetadataFileId".equals(item.name)) {
                            fileIndex = 1;
                        }
                        String name = item.name.replace("photinusMetadataFileId", "colorinfo");
                        controller.uploadHelper.addFile(fileIndex, ossConfig.BucketName,
                                DataUtils.generateFileName(ossConfig.FileNamePrefix, name, "json"), content, ossConfig,
                                false, name);
                        controller.uploadHelper.addLabel(item.name, fileIndex);
                    }
                }
            }

            // Chameleon images
            if (FaceSessionManager.getInstance().isEnableFlag()) {
                // Chameleon images use their own config from getDtOssConfig and are skipped, with
                // a log entry, when it is null.
                OSSConfig chameleonConfig = FaceSessionManager.getInstance().getDtOssConfig();
                if (chameleonConfig != null) {
                    ChameleonData chameleonData = PelsafenVerifyController.instance.chameleonCapture;
                    if (chameleonData != null) {
                        List images = chameleonData.images;
                        List<String> fileNames = chameleonData.fileNames;
                        if (images != null && fileNames != null) {
                            // Images and names are paired by position, and the loop stops at the
                            // shorter list. Each given fileName is used as the object key as is,
                            // without generateFileName.
                            for (int i = 0; i < images.size() && i < fileNames.size(); i++) {
                                byte[] image = (byte[]) images.get(i);
                                String fileName = fileNames.get(i);
                                // Every chameleon image gets the same label: the chameleon prefix
                                // followed by "chameleon".
                                String key = Strings.appendAndBuild(new StringBuilder(),
                                        chameleonConfig.chameleonFileNamePrefix, "chameleon");
                                if (image != null && fileName != null) {
                                    controller.uploadHelper.addFile(OssUploadManager.getInstance().nextRequestId(),
                                            chameleonConfig.BucketName, fileName, image, chameleonConfig, false, key);
                                }
                            }
                        }
                    }
                } else {
                    RecordService.getInstance().recordEvent(4, "Chameleon", "errMsg", "ossConfig is null");
                }
            }
        }

        // Reached only with a face image and an upload config.
        Objects.requireNonNull(controller);
        boolean hasNextProtocol = FaceSessionManager.getInstance().getProtocolContent() != null
                && FaceSessionManager.getInstance().getProtocolContent().hasNextProtocol();

        // A one-element array lets ResignUploadCallback and SignatureCallback replace the task in
        // place; SignatureCallback writes a rebuilt task into tasks[0] before starting it.
        VerifyTask[] tasks = {controller.startNetVerify(hasNextProtocol, null, null, false)};
        // On this branch no OssUploadTask is started here; the task is enqueued and the finish
        // task is posted to the controller's handler.
        if (hasNextProtocol) {
            VerifyTask.enqueue(tasks[0]);
            controller.handler.post(new VerifyFinishTask(controller));
        } else {
            MemoryService.getInstance().trigger("faceVerify");
            VerifyTask task = tasks[0];
            ResignUploadCallback callback = new ResignUploadCallback(controller, tasks);
            UploadFiles uploadFiles = task.uploadContent;
            if (uploadFiles != null) {
                CopyOnWriteArrayList pendingUploads = uploadFiles.primaryFiles;
                // When primary files are pending, the upload runs on TaskExecutor and the method
                // returns, leaving the next step to the callback. With no task content or no
                // pending files, the task starts directly.
                if (pendingUploads != null && pendingUploads.size() > 0) {
                    // Upload the files first, then continue with the callback
                    TaskExecutor.execute(new OssUploadTask(task, callback));
                    return;
                }
            }
            task.start();
        }
    }
}
