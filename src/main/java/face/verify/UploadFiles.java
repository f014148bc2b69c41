/*
 * Holds the files to be uploaded for one verification and lets callers look up a file name by its
 * index. Files added through addFile go to primaryFiles, which OssUploadTask queues for upload,
 * while secondaryFiles is only read by findFileName. Label-to-index pairs are kept in a separate
 * list created on first use.
 */
package face.verify;

import android.text.TextUtils;
import android.util.Pair;

import app.oss.upload.OssUploadManager;

import com.veldavan.face.config.OSSConfig;

import face.params.ValidateParams;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 待上传至oss的文件
 */

public final class UploadFiles {
    public ValidateParams options;
    public CopyOnWriteArrayList<Pair<String, Integer>> pairs;
    public CopyOnWriteArrayList<OssUploadManager.UploadFile> primaryFiles;
    public CopyOnWriteArrayList<OssUploadManager.UploadFile> secondaryFiles;

    public UploadFiles() {
        // The literal is non-empty, so both file lists exist after construction and addFile can
        // add without a null check.
        if (!TextUtils.isEmpty("FACE")) {
            primaryFiles = new CopyOnWriteArrayList<>();
            secondaryFiles = new CopyOnWriteArrayList<>();
        }
    }

    public final UploadFiles addLabel(String label, int idx) {
        // Double-checked creation under the instance lock so concurrent first calls share one
        // list; returns this for chaining.
        if (pairs == null) {
            synchronized (this) {
                if (pairs == null) {
                    pairs = new CopyOnWriteArrayList<>();
                }
            }
        }
        pairs.add(new Pair<String, Integer>(label, idx));
        return this;
    }

    /**
     * Searches primary files first, so an index present in both lists returns the primary file's
     * name; returns an empty string when no file matches.
     */
    public final String findFileName(int idx) {
        CopyOnWriteArrayList<OssUploadManager.UploadFile> primary = primaryFiles;
        if (primary != null) {
            Iterator<OssUploadManager.UploadFile> it = primary.iterator();
            while (it.hasNext()) {
                OssUploadManager.UploadFile file = it.next();
                if (file.index == idx) {
                    return file.fileName;
                }
            }
        }
        CopyOnWriteArrayList<OssUploadManager.UploadFile> secondary = secondaryFiles;
        if (secondary != null) {
            Iterator<OssUploadManager.UploadFile> it = secondary.iterator();
            while (it.hasNext()) {
                OssUploadManager.UploadFile file = it.next();
                if (file.index == idx) {
                    return file.fileName;
                }
            }
        }
        return "";
    }

    public final void addFile(int idx, String bucketName, String fileName, byte[] data, OSSConfig ossConfig, boolean required, String code) {
        primaryFiles.add(new OssUploadManager.UploadFile(idx, bucketName, fileName, data, ossConfig, required, code));
    }
}
