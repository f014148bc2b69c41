/*
 * Starts the OSS upload for a VerifyTask: clears files already queued in the shared
 * OssUploadManager, queues the task's primary files, and starts the upload with an
 * OssUploadCallback bound to the same task and APICallback. Without upload content it only records
 * an event and returns.
 */
package face.verify;

import app.oss.upload.OssUploadManager;

import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;

import java.util.concurrent.CopyOnWriteArrayList;

public final class OssUploadTask implements Runnable {
    public final APICallback callback;
    public final VerifyTask task;

    public OssUploadTask(VerifyTask task, APICallback callback) {
        this.task = task;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (task.uploadContent == null) {
            RecordService.getInstance().recordEvent(2, "VerifyTask", "errMsg", "uploadOSSContentNull");
            return;
        }
        //上传文件
        OssUploadManager.getInstance().clearFiles();
        CopyOnWriteArrayList<OssUploadManager.UploadFile> files = task.uploadContent.primaryFiles;
        if (files != null && files.size() > 0) {
            // Only primaryFiles are queued; secondaryFiles are not uploaded here.
            for (OssUploadManager.UploadFile file : task.uploadContent.primaryFiles) {
                OssUploadManager.getInstance().addFile(file);
            }
        }
        OssUploadManager.getInstance().startUpload(new OssUploadCallback(task, callback));
    }
}
