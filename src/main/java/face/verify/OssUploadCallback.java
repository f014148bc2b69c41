/*
 * Receives per-file and completion events from an OssUploadManager upload and turns them into
 * error codes, event records and follow-up actions on a VerifyTask. Each file failure stores its
 * index and code in failedFiles and a derived error code in failedCodes, and a later successful
 * upload with the same code removes the matching failedFiles entries. When the upload finishes,
 * remaining failures are offered to the task's listener and otherwise passed to the APICallback,
 * while no failures restart the task so its verification request is sent.
 */
package face.verify;

import android.text.TextUtils;
import android.util.Pair;

import app.oss.upload.OssUploadManager;
import app.pelsafen.capture.FaceSessionManager;
import app.util.Strings;

import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class OssUploadCallback implements OssUploadManager.UploadListener {
    public final APICallback callback;
    public final VerifyTask task;
    private String errorCode;
    private CopyOnWriteArrayList<Pair<Integer, String>> failedFiles;
    private CopyOnWriteArraySet<String> failedCodes;

    public OssUploadCallback(VerifyTask task, APICallback callback) {
        this.task = task;
        this.callback = callback;
        this.errorCode = "Z6004";
        this.failedFiles = new CopyOnWriteArrayList<>();
        this.failedCodes = new CopyOnWriteArraySet<>();
    }

    //回调方法
    @Override
    public final boolean onFileFailed(int idx, String bucketName, String fileName, String errorMsg, String code) {
        // Maps the file index to an error code; example: idx 2 gives Z5113, and an index with no
        // case, such as 3, gives Z1012.
        errorCode = idx == 0 ? "Z6004" : idx == 2 ? "Z5113" :
            idx == 1 ? "Z5112" : idx == 5 ? "Z5114" :
            idx == 6 ? "Z5116" : "Z1012";
        this.failedFiles.add(new Pair<Integer,String>(idx, code));
        OSSConfig ossConfig = FaceSessionManager.getInstance().getDtOssConfig();
        // A file whose name starts with the configured chameleon prefix is recorded as Z6005; with
        // no config, an empty prefix or a null name the index-based code is kept.
        if (fileName == null || ossConfig == null || TextUtils.isEmpty(ossConfig.chameleonFileNamePrefix) ||
            !fileName.startsWith(ossConfig.chameleonFileNamePrefix)) {
            this.failedCodes.add(this.errorCode);
        } else {
            this.errorCode = "Z6005";
            this.failedCodes.add(this.errorCode);
        }

        RecordService.getInstance().recordEvent(4, "ossUploadFileError", "idx", Strings.concat("", idx)
            , "fileName", fileName, "errMsg", errorMsg, "errCode", errorCode);
        // An invalid access key is reported to the task listener as Z6003 and the method returns
        // true; every other failure returns false.
        if ("InvalidAccessKeyId".equalsIgnoreCase(errorMsg)) {
            VerifyTask.TaskListener listener = this.task.listener;
            if (listener != null) {
                listener.onError("Z6003", errorMsg);
            }
            return true;
        }
        return false;
    }

    /**
     * Takes the failure path when any failedFiles entry remains, else the success path; the bucket
     * name falls back to the session's bucket when none is given.
     */
    @Override
    public final void onFinished(int total, int success, String bucket, String[] msgs) {
        if (msgs != null) {
            RecordService.getInstance().recordEvent(2, "uploadFilesForValidate", msgs);
        }
        String bucketName = TextUtils.isEmpty(bucket) ? FaceSessionManager.getInstance().getBucketName() : bucket;
        FaceSessionManager.getInstance().setExtraMessage(bucketName);
        boolean handled = false;
        if (!this.failedFiles.isEmpty()) {
            VerifyTask.TaskListener taskListener = this.task.listener;
            if (taskListener != null) {
                handled = taskListener.handleFileFailures(this.task, this.failedFiles);
            }
            // When a TaskListener callback handles the failures, nothing else happens here, not
            // even the APICallback call.
            if (handled) {
                return;
            }
            // Flags ossErrorRetry only when some failure kept the default Z6004 code.
            if (this.failedCodes.contains("Z6004")) {
                Map<String, Object> params = this.task.getParams();
                if (params != null) {
                    params.put("ossErrorRetry", Boolean.TRUE);
                }
            }
            ArrayList<String> failedTypes = new ArrayList<>();
            for (Pair<Integer, String> fileCode : this.failedFiles) {
                if (fileCode.second != null && !failedTypes.contains(fileCode.second)) {
                    failedTypes.add(fileCode.second);
                }
            }
            RecordService.getInstance().recordEvent(3, "ossUploadFail", "failFileTypes", failedTypes.toString());
            if (callback != null) {
                callback.onSuccess(failedFiles);
            }
            return;
        }

        RecordService.getInstance().recordEvent(2, "ossUploadFileSuccess", "count", Strings.concat("", total));
        VerifyTask.TaskListener taskListener = this.task.listener;
        if (taskListener != null) {
            taskListener.onUploadSuccess();
        }
        Map<String, Object> params = this.task.getParams();
        if (params != null) {
            params.put("ossErrorRetry", Boolean.FALSE);
        }
        // Sends the verification request now that uploads succeeded, after ossErrorRetry is set to
        // false.
        this.task.start();
    }

    /**
     * Removes every failure entry whose code equals this file's code; failedCodes is left
     * unchanged.
     */
    @Override
    public final void onFileUploaded(int idx, String bucketName, String fileName, String code) {
        if (code != null) {
            ArrayList<Pair<Integer, String>> matched = new ArrayList<>();
            for (Pair<Integer, String> pair : this.failedFiles) {
                if (code.equals(pair.second)) {
                    matched.add(pair);
                }
            }
            this.failedFiles.removeAll(matched);
        }
    }

    @Override
    public final void onErrorDetail(String[] msgs) {
        RecordService.getInstance().recordEvent(2, "uploadFilesError", msgs);
    }
}
