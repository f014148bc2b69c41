/*
 * Performs one queued download and then settles every callback that FileDownloader.download queued
 * for the same URL. The callback list is removed under the FileDownloader.class lock that download
 * also takes. A caller is therefore either added before removal and notified here, or finds no
 * entry and starts a new task.
 */
package app.face.model;

import android.util.Pair;

import com.veldavan.face.network.APICallback;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DownloadTask implements Runnable {
    public final String directory;
    public final String fileName;
    public final String url;
    public final String md5;
    public final int retryTimes;

    @Override
    public final void run() {

        // 检查文件是否已存在
        File file = new File(directory + File.separator + fileName);
        String downloadError = "UNKNOWN";
        Pair<File, String> downloadResult = null;
        // An existing file is reported with its absolute path as the second value, while a fresh
        // download reports the URL there.
        if (!file.exists()) {
            downloadResult = FileDownloader.downloadFile(url, directory, fileName, md5, retryTimes);
            if (downloadResult != null) {
                file = downloadResult.first;
                downloadError = downloadResult.second;
            } else {
                // downloadFile returns null only for an empty URL or directory, and the error then
                // stays UNKNOWN.
                file = null;
            }
        } else {
            downloadResult = new Pair<>(file, file.getAbsolutePath());
        }

        // 通知所有等待的回调
        synchronized (FileDownloader.class) {
            CopyOnWriteArrayList<APICallback> callbacks = (CopyOnWriteArrayList<APICallback>) FileDownloader.getPendingCallbacks().remove(url);
            if (file != null) {
                for (APICallback callback : callbacks) {
                    callback.onSuccess(downloadResult);
                }
            } else {
                for (APICallback callback : callbacks) {
                    callback.onError("DOWNLOAD-ERROR", downloadError, null);
                }
            }
        }
    }

    public DownloadTask(String directory, String fileName, String url, String md5) {
        this.directory = directory;
        this.fileName = fileName;
        this.url = url;
        this.md5 = md5;
        // Always zero, so downloadFile makes a single attempt.
        this.retryTimes = 0;
    }
}
