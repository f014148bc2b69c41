package baseverify;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;

import java.io.File;
import java.util.List;

import app.face.model.DataUtils;
import app.face.model.FileDownloader;
import app.face.model.ModelDownloader;

/**
 * Downloads one model into the model folder, trying its URLs in order, and keeps it only when
 * its MD5 is the expected one.
 */
public final class ModelVerifier {
    private final String md5;
    private final String fileName;

    public ModelVerifier(String md5, String fileName) {
        this.md5 = md5;
        this.fileName = fileName;
    }

    /**
     * callback gets the model's path, or onError("DOWNLOAD-ERROR", why the last URL failed, null).
     * A file already there is kept only when its MD5 matches, and force downloads it again.
     */
    public void download(Context context, List<String> urls, boolean force, APICallback callback) {
        String dir = ModelDownloader.getModelDir(context);
        String name = !TextUtils.isEmpty(fileName) ? fileName : md5;
        if (dir != null && !TextUtils.isEmpty(name)) {
            File existing = new File(dir, name);
            if (existing.exists() && (force || (!TextUtils.isEmpty(md5) && !md5.equals(DataUtils.fileMd5(existing.getAbsolutePath()))))) {
                existing.delete();
            }
        }
        String error = "NO-URL";
        if (dir != null && urls != null) {
            for (String url : urls) {
                Pair<File, String> result = FileDownloader.downloadFile(url, dir, name, md5, 0);
                if (result != null && result.first != null) {
                    callback.onSuccess(result.first.getAbsolutePath());
                    return;
                }
                error = result != null ? result.second : "NULL-PARAMS";
                RecordService.getInstance().recordEvent(4, "modelDownload", "url", url, "error", error);
            }
        }
        callback.onError("DOWNLOAD-ERROR", error, null);
    }
}
