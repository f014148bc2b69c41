/*
 * Downloads a file over HTTP GET into a directory, with optional MD5 checking and retries, and
 * deduplicates asynchronous requests per URL. download records the caller's callback in
 * pendingCallbacks and, only for the first caller of a URL, hands a DownloadTask to TaskExecutor.
 * That task calls downloadFile and then drains and removes the list. isFileReady calls
 * downloadFile directly on the calling thread.
 */
package app.face.model;

import android.text.TextUtils;
import android.util.Pair;

import app.faceverify.FaceUtils;
import app.util.Strings;
import app.task.TaskExecutor;

import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FileDownloader {

    // 存储正在下载的URL及其对应的回调
    private static ConcurrentHashMap<String, CopyOnWriteArrayList<APICallback>> pendingCallbacks = new ConcurrentHashMap<>();

    public static Pair<File, String> downloadFile(String urlPath, String fileSavePath, String fileName, String fileMD5, int retryTimes) {
        if (TextUtils.isEmpty(urlPath) || TextUtils.isEmpty(fileSavePath)) {
            RecordService.getInstance().recordEvent(4, "dowloadFileError", "url", urlPath == null ? "null" : urlPath, "fileSavePath", fileSavePath == null ? "null" : fileSavePath, "fileName", fileName == null ? "null" : fileName, "fileMD5", fileMD5 == null ? "null" : fileMD5, "retryTimes",
                    String.valueOf(retryTimes));
            return null;
        }
        if (TextUtils.isEmpty(fileName)) {
            // Without a name the file is named by the MD5 of the URL bytes, so the same URL maps
            // to the same file.
            fileName = DataUtils.computeMd5(urlPath.getBytes());
        }

        String filePath = Strings.newBuilder(fileSavePath).append(File.separator).append(fileName).toString();
        File file = new File(filePath);
        // An existing file is returned as is, without checking fileMD5.
        if (file.exists()) {
            return new Pair<>(file, file.getAbsolutePath());
        }

        // Makes retryTimes + 1 attempts. With retryTimes 2, i runs -1, 0, 1, and the third failure
        // sees i + 1 = 2, which is not below 2, so it returns RETRY-OVER; with 0 there is one
        // attempt.
        for (int i = -1; i < retryTimes; i++) {
            BufferedInputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                File fileDir = new File(fileSavePath);
                if (!fileDir.exists()) {
                    FaceUtils.mkdirsIfMissing(fileDir);
                }
                // 初始化一个URL对象
                URL url = new URL(urlPath);
                // 初始化一个HttpURLConnection对象
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");  // 默认是GET请求
                // Connect timeout 5 s and read timeout 10 s, both given in milliseconds.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Charset", "UTF-8");  // 设置字符集
                connection.connect(); // 这里才进行真的连接
                // 目标文件
                file = new File(fileSavePath + File.separator + fileName);
                url.openConnection();
                // 获得输入流
                inputStream = new BufferedInputStream(connection.getInputStream());
                // 输出的文件流
                outputStream = new FileOutputStream(file);
                // 开始读取数据
                int count;
                byte[] buf = new byte[1024];
                while ((count = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, count);
                }
                // A mismatch deletes the file and returns at once without another attempt; a null
                // or empty fileMD5 skips the check.
                if (!TextUtils.isEmpty(fileMD5)) {
                    if (fileMD5.equals(DataUtils.fileMd5(file.getAbsolutePath()))) {
                        return new Pair<>(file, urlPath);
                    } else {
                        FaceUtils.deleteRegularFile(file);
                        return new Pair<>(null, "MD5-ERROR");
                    }
                }
                return new Pair<>(file, urlPath);
            } catch (Throwable e) {
                RecordService.getInstance().recordException(e);
                // Removes any partial file at the target path so a later call does not mistake it
                // for a finished download.
                FaceUtils.deleteRegularFile(file);
                if (i + 1 < retryTimes) {
                    continue;
                } else {
                    return new Pair<>(null, "RETRY-OVER");
                }
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Throwable e) {
                    RecordService.getInstance().recordException(e);
                }
            }
        }
        // 未进入下载循环时直接返回目标文件
        // Reached only when retryTimes is negative, and nothing is downloaded.
        return new Pair<>(file, file.getAbsolutePath());
    }

    /**
     * 异步下载文件，支持重复调用，若下载中或下载成功不重复下载，不成功重新下载
     *
     * @param urlPath      网络文件路径
     * @param fileSavePath 保存路径
     * @param fileName     保存的文件名
     * @param fileMD5      文件MD5 完整性校验MD5
     */
    public static void download(String urlPath, String fileSavePath, String fileName, String fileMD5, final APICallback callback) {
        if (TextUtils.isEmpty(urlPath) || TextUtils.isEmpty(fileSavePath)) {
            String errorMsg = TextUtils.isEmpty(urlPath) ? "urlPath is null" : "fileSavePath is null";
            // Reported synchronously on the calling thread, and no task is scheduled.
            callback.onError("NULL-PARAMS", errorMsg, null);
            return;
        }
        synchronized (FileDownloader.class) {
            // A download for this URL is already pending, so the callback only joins the list and
            // gets that task's result.
            if (pendingCallbacks.get(urlPath) != null) {
                pendingCallbacks.get(urlPath).add(callback);
                return;
            }
            CopyOnWriteArrayList<APICallback> pendingCallbacksList = new CopyOnWriteArrayList<>();
            pendingCallbacksList.add(callback);
            pendingCallbacks.put(urlPath, pendingCallbacksList);
        }
        TaskExecutor.execute(new DownloadTask(fileSavePath, fileName, urlPath, fileMD5));
    }

    /**
     * 用于验证是否下载成功
     *
     * @return true:下载成功，或已存在
     */
    public static boolean isFileReady(String urlPath, String fileSavePath, String fileName, int retryTimes) {
        // Passes no MD5, so any existing file at the path counts as ready. Otherwise this blocks
        // while downloading.
        Pair<File, String> result = downloadFile(urlPath, fileSavePath, fileName, null, retryTimes);
        return result != null && result.first != null;
    }

    /**
     * Exposed as a raw Map for DownloadTask, which casts the removed value back to the callback
     * list.
     */
    public static Map getPendingCallbacks() {
        return pendingCallbacks;
    }
}
