/*
 * Uploads a list of files one after another on the thread that runs it, through
 * ApiClient.uploadFile. It waits up to 20 seconds for each file's UploadApiCallback before moving
 * on. Each outcome goes to the listener, and onFinished then reports the list size, the number of
 * successes and the bucket of the config used.
 */
package app.oss.upload;

import app.network.ApiClient;

import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.network.APICallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class UploadTask implements Runnable {

    public final ArrayList files;
    public final OssUploadManager.UploadListener listener;

    public UploadTask(ArrayList files, OssUploadManager.UploadListener listener) {
        this.files = files;
        this.listener = listener;
    }

    public final void run() {
        boolean stopUpload = false;
        // The list must be non-empty. The first file's config is sent with every file and its
        // bucket is reported, so rewriting that one config redirects the whole list.
        OssUploadManager.UploadFile first = (OssUploadManager.UploadFile) files.get(0);
        OSSConfig cfg = first.ossConfig;
        long timeoutMs = 20_000L;
        int okCount = 0;

        Iterator it = files.iterator();

        while (it.hasNext()) {
            OssUploadManager.UploadFile file = (OssUploadManager.UploadFile) it.next();
            // Each file has its own map and lock, so a callback that comes after its wait timed out
            // neither fills the next file's result nor ends its wait. A missing or timed-out
            // callback leaves the map empty, which counts as a failure.
            HashMap results = new HashMap();
            Object lock = new Object();
            HashMap params = new HashMap();
            params.put("fileName", file.fileName);
            params.put("fileContent", file.content);
            params.put("ossConfig", cfg);
            params.put("type", file.type);
            params.put("callback", new UploadApiCallback(results, lock));

            APICallback callback = (APICallback) params.get("callback");

            ApiClient.getInstance().uploadFile(params, callback);
            // The size check and the wait share the callback's lock, so a result that arrived
            // before this point is seen here instead of waiting out the full timeout.
            synchronized (lock) {
                if (results.size() == 0) {
                    try {
                        lock.wait(timeoutMs);
                    } catch (Throwable ignored) {
                    }
                }
            }

            Object result = results.get("result");
            if (result != null && result instanceof Boolean && ((Boolean) result).booleanValue()) {
                ++okCount;
                if (listener != null) {
                    listener.onFileUploaded(file.index, file.name, file.fileName, file.type);
                    stopUpload = false;
                }
            } else if (listener != null) {
                stopUpload = listener.onFileFailed(file.index, file.name, file.fileName,
                                                   (String) results.get("msg"), file.type);
            }
        }

        // stopUpload holds only the latest file's answer, because a later success or a false
        // answer resets it and the loop never ends early. For example, first fails with true and
        // second succeeds: onFinished still runs.
        if (listener != null && !stopUpload) {
            listener.onFinished(files.size(), okCount, cfg.BucketName, null);
        }
    }
}
