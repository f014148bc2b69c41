/*
 * Collects files in one shared instance and uploads them in three steps, each run as an UploadTask
 * on TaskExecutor. Step 0 takes files whose name starts with their config's
 * chameleonFileNamePrefix, step 1 the required files and step 2 the optional ones. A wrapping
 * listener hands each step's result to the StepCallback in callback, which starts the next step.
 * When not every required file uploads, resolveBackupDomain points the first configs at the next
 * domain and the required step runs again. reportStatus finally sends counts, failed names and
 * domain to the caller. Call addFile, then startUpload, and call clearFiles before the next batch.
 */
package app.oss.upload;

import android.text.TextUtils;

import app.task.TaskExecutor;

import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.config.OssDomain;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * OSS 上传管理器（单例）。
 */
public final class OssUploadManager {

    /**
     * The one instance getInstance returns; every caller shares its lists, counters and domain.
     */
    private static OssUploadManager instance = new OssUploadManager();

    /**
     * Every file added since the last clearFiles. startUpload sorts it into the three step lists
     * below without emptying them first, so calling it twice without clearFiles queues the same
     * files twice.
     */
    private ArrayList<UploadFile> allFiles = new ArrayList<>();
    private ArrayList<UploadFile> backupFiles = new ArrayList<>();
    private ArrayList<UploadFile> optionalFiles = new ArrayList<>();
    private ArrayList<UploadFile> requiredFiles = new ArrayList<>();
    /**
     * Source of request ids: starting at 1000, the first nextRequestId returns 1001, and addFile
     * keeps it at or above every added index, so ids issued later exceed them all.
     */
    private AtomicInteger requestCounter = new AtomicInteger(1000);

    /**
     * Guards appending to and replacing allFiles and the step lists, and the hand-off of a list to
     * TaskExecutor.
     */
    private final Object listLock = new Object();

    /**
     * Guards ossDomain, which the step chain reads and resolveBackupDomain advances on whatever
     * thread an upload step finishes.
     */
    private final Object domainLock = new Object();

    /**
     * Files counted as uploaded in the final report. Steps 0 and 2 add all their successes, but
     * step 1 adds only on a pass where every required file succeeded, so a partly failed pass that
     * gets retried adds nothing.
     */
    private int successCount = 0;
    /**
     * File names that failed in the latest required and optional passes; each pass clears its own
     * list first, so after a retry only that retry's failures remain.
     */
    private ArrayList failedRequiredFiles = new ArrayList();
    private ArrayList failedOptionalFiles = new ArrayList();

    /**
     * Domain the current batch targets; startUpload resets it to MAIN, resolveBackupDomain moves
     * it on, and a null is reported as MAIN.
     */
    private OssDomain ossDomain = OssDomain.MAIN;
    // The main bucket, endpoint and IP, kept when the BACKUP step overwrites them in the config.
    private String mainBucketName, mainOssEndPoint, mainOssIpAddress;

    public static OssUploadManager getInstance() {
        return instance;
    }

    public final void addFile(UploadFile file) {
        // A null file is ignored and leaves the counter untouched.
        if (file == null) {
            return;
        }
        synchronized (this.listLock) {
            this.allFiles.add(file);
        }
        // Example: counter 1000, file index 1500 gives counter 1501, so the next id is 1502; an
        // index equal to the counter changes nothing. The set retries when another thread moved
        // the counter in between, so it never lowers it.
        int counter = this.requestCounter.get();
        while (file.index > counter && !this.requestCounter.compareAndSet(counter, file.index + 1)) {
            counter = this.requestCounter.get();
        }
    }

    /**
     * Atomic, so concurrent callers each get a distinct id, one above the previous.
     */
    public final int nextRequestId() {
        return this.requestCounter.incrementAndGet();
    }

    /**
     * Returns the live list itself, so changes made through it affect what startUpload sorts.
     */
    public final ArrayList<UploadFile> getAllFiles() {
        return this.allFiles;
    }

    /**
     * total is every file in allFiles, prefixed files included, and success is successCount.
     * detail travels as the bucket argument, and the info array alternates keys and values. An
     * empty failure list is sent as the string "null".
     */
    public final void reportStatus(UploadListener listener, String detail) {
        OssDomain domain;
        synchronized (this.domainLock) {
            domain = this.ossDomain == null ? OssDomain.MAIN : this.ossDomain;
        }
        String[] fields = new String[]{"optionalsCount", String.valueOf(this.optionalFiles.size()),
                "requiredsCount", String.valueOf(this.requiredFiles.size()),
                "failedRequiredFiles", this.failedRequiredFiles.size() == 0
                        ? "null" : this.failedRequiredFiles.toString(),
                "failedOptionalFiles", this.failedOptionalFiles.size() == 0
                        ? "null" : this.failedOptionalFiles.toString(),
                "ossDomain", domain.getValue()};
        listener.onFinished(this.allFiles.size(), this.successCount, detail, fields);
    }

    /**
     * Fresh lists are swapped in rather than cleared, so a list already handed to a running
     * UploadTask is not changed. successCount and the failure lists are reset by startUpload and
     * runUploadStep instead.
     */
    public final void clearFiles() {
        synchronized (this.listLock) {
            this.allFiles = new ArrayList<>();
            this.backupFiles = new ArrayList<>();
            this.requiredFiles = new ArrayList<>();
            this.optionalFiles = new ArrayList<>();
        }
    }

    /**
     * Points the required and optional steps at the next fallback domain and returns whether one
     * was set. Only the first file's config in each list is rewritten, because UploadTask uses its
     * first file's config for every file in the list. Returns false when there is no required file
     * with a config, the domain has no next step, or the chosen bucket or endpoint is empty. In
     * that last case the domain has already been advanced.
     */
    public final boolean resolveBackupDomain() {
        String bucket = "";
        String endpoint = "";
        String ip = "";
        ArrayList<UploadFile> required = this.requiredFiles;
        UploadFile requiredFirstFile = required != null && !required.isEmpty()
                ? this.requiredFiles.get(0) : null;
        if (requiredFirstFile != null && requiredFirstFile.ossConfig != null) {
            synchronized (this.domainLock) {
                if (this.ossDomain == null) {
                    this.ossDomain = OssDomain.MAIN;
                }
                // Step to the next fallback domain based on the current domain's ordinal
                switch (this.ossDomain.ordinal()) {
                    // Case 0 saves the main bucket, endpoint and IP before they are overwritten
                    // and picks the backup bucket and endpoint, with the IP left empty. Case 1
                    // restores the saved main values with their IP. Case 2 picks the backup values
                    // with the backup IP.
                    case 0:
                        mainBucketName = requiredFirstFile.ossConfig.BucketName;
                        mainOssEndPoint = requiredFirstFile.ossConfig.OssEndPoint;
                        mainOssIpAddress = requiredFirstFile.ossConfig.ossIpAddress;
                        bucket = requiredFirstFile.ossConfig.backupBucketName;
                        endpoint = requiredFirstFile.ossConfig.backupOssEndPoint;
                        this.ossDomain = OssDomain.BACKUP;
                        break;
                    case 1:
                        bucket = mainBucketName;
                        endpoint = mainOssEndPoint;
                        ip = mainOssIpAddress;
                        this.ossDomain = OssDomain.MAIN_IP;
                        break;
                    case 2:
                        bucket = requiredFirstFile.ossConfig.backupBucketName;
                        endpoint = requiredFirstFile.ossConfig.backupOssEndPoint;
                        ip = requiredFirstFile.ossConfig.backupOssIpAddress;
                        this.ossDomain = OssDomain.BACKUP_IP;
                        break;
                    default:
                        return false;
                }
            }
        }

        // With no required file or no config these are never set, so that case also ends here with
        // false.
        if (TextUtils.isEmpty(bucket) || TextUtils.isEmpty(endpoint)) {
            return false;
        }

        if (requiredFirstFile != null && requiredFirstFile.ossConfig != null) {
            requiredFirstFile.ossConfig.BucketName = bucket;
            requiredFirstFile.ossConfig.OssEndPoint = endpoint;
            requiredFirstFile.ossConfig.ossIpAddress = ip;
            synchronized (this.domainLock) {
                // The config carries the new domain as well, read under the same lock as every
                // other access to it.
                requiredFirstFile.ossConfig.ossDomain = this.ossDomain;
            }
        }

        // The optional step gets the same target, so after a fallback the optional files also go
        // to the new domain.
        UploadFile optionalFirstFile = null;
        ArrayList<UploadFile> files = this.optionalFiles;
        if (files != null && !files.isEmpty()) {
            optionalFirstFile = this.optionalFiles.get(0);
        }

        if (optionalFirstFile != null && optionalFirstFile.ossConfig != null) {
            optionalFirstFile.ossConfig.BucketName = bucket;
            optionalFirstFile.ossConfig.OssEndPoint = endpoint;
            optionalFirstFile.ossConfig.ossIpAddress = ip;
            synchronized (this.domainLock) {
                optionalFirstFile.ossConfig.ossDomain = this.ossDomain;
            }
        }

        return true;
    }

    /**
     * Resets the count and domain, then sorts allFiles. A file whose name starts with its config's
     * chameleonFileNamePrefix goes only to backupFiles; the rest go to requiredFiles or
     * optionalFiles by their flag. Every file with a non-null name needs a non-null ossConfig
     * here.
     */
    public final void startUpload(UploadListener listener) {
        this.successCount = 0;
        synchronized (this.domainLock) {
            this.ossDomain = OssDomain.MAIN;
        }

        for(UploadFile file : this.allFiles) {
            OSSConfig cfg = file.ossConfig;
            if (file.fileName != null) {
                String prefix = cfg.chameleonFileNamePrefix;
                if (prefix != null && file.fileName.startsWith(prefix)) {
                    this.backupFiles.add(file);
                    continue;
                }
            }
            if (file.required) {
                this.requiredFiles.add(file);
            } else {
                this.optionalFiles.add(file);
            }
        }

        // Only step 0 starts on the caller's thread; the later steps are started from the step
        // callbacks.
        runUploadStep(0, callback, listener);
    }

    /**
     * Runs one step: 0 uploads backupFiles, 1 requiredFiles and 2 optionalFiles, and steps 1 and 2
     * clear their failure list first. An empty list skips the upload and reports the step done at
     * once with zero counts, so the chain still reaches reportStatus.
     */
    public final void runUploadStep(final int stepType, final StepCallback stepCallback,
                                    final UploadListener stepListener) {
        ArrayList fileList = this.optionalFiles;
        if (stepType == 0) {
            fileList = this.backupFiles;
        } else if (stepType == 1) {
            fileList = this.requiredFiles;
            this.failedRequiredFiles.clear();
        } else {
            this.failedOptionalFiles.clear();
        }

        if (fileList != null && fileList.size() != 0) {
            UploadListener listener = new UploadListener() {
                public void onFileUploaded(int index, String name, String fileName, String type) {
                    stepListener.onFileUploaded(index, name, fileName, type);
                }

                public boolean onFileFailed(int index, String name, String fileName,
                                            String errMsg, String type) {
                    boolean stop = false;
                    // Failures are forwarded in every step, but only those of steps 1 and 2 are
                    // recorded by file name for the report.
                    if (stepType == 2) {
                        stop = stepListener.onFileFailed(index, name, fileName, errMsg, type);
                        failedOptionalFiles.add(fileName);
                    } else if (stepType == 1) {
                        stop = stepListener.onFileFailed(index, name, fileName, errMsg, type);
                        failedRequiredFiles.add(fileName);
                    } else if (stepType == 0) {
                        stop = stepListener.onFileFailed(index, name, fileName, errMsg, type);
                    }

                    // The listener's answer goes back to UploadTask: true (the failure was
                    // reported as final) skips onFinished, so the steps stop there.
                    return stop;
                }

                // Step 2 ends the batch itself, passing the bucket of its list's first config as
                // the detail. In step 1, 3 of 3 adds 3 to successCount, while 2 of 3 adds nothing
                // and leads to a retry. Step 0 passes total before success, and the callback
                // ignores both for that step.
                public void onFinished(int total, int success, String bucket, String[] errInfo) {
                    if (stepType == 2) {
                        successCount += success;
                        reportStatus(stepListener, bucket);
                    } else if (stepType == 1) {
                        if (total == success) {
                            successCount += success;
                        }
                        stepCallback.onStepDone(stepType, success, total, stepListener);
                    } else if (stepType == 0) {
                        successCount += success;
                        stepCallback.onStepDone(stepType, total, success, stepListener);
                    }

                }

                public void onErrorDetail(String[] errInfo) {
                }
            };

            synchronized (this.listLock) {
                TaskExecutor.execute(new UploadTask(fileList, listener));
            }
        } else {
            // For step 1 this passes 0 and 0, which the callback treats as complete, so an empty
            // required list goes straight on to the optional files.
            stepCallback.onStepDone(stepType, 0, 0, stepListener);
        }

    }

    /**
     * After step 0 comes step 1, and after a step 1 where every required file succeeded comes step
     * 2. Otherwise the required step is retried on the next domain until the domain is BACKUP_IP
     * or no fallback is found. Step 2 then runs anyway, after an error detail when no fallback was
     * found. The last branch is reached only by an empty optional step.
     */
    public final StepCallback callback = new StepCallback() {

        public void onStepDone(int stepType, int okCount, int requiredNum, UploadListener stepListener) {
            if (stepType == 0) {
                runUploadStep(1, callback, stepListener);
            } else if (stepType == 1) {
                if (okCount == requiredNum) {
                    runUploadStep(2, callback, stepListener);
                } else {
                    boolean isBackupIpNow;
                    synchronized (domainLock) {
                        isBackupIpNow = ossDomain == OssDomain.BACKUP_IP;
                    }

                    if (isBackupIpNow) {
                        runUploadStep(2, callback, stepListener);
                    } else if (resolveBackupDomain()) {
                        runUploadStep(1, callback, stepListener);
                    } else {
                        stepListener.onErrorDetail(new String[]{"errMsg", "backup config is null"});
                        runUploadStep(2, callback, stepListener);
                    }
                }
            } else {
                reportStatus(stepListener, "");
            }

        }
    };

    public interface StepCallback {
        void onStepDone(int stepType, int okCount, int requiredNum, OssUploadManager.UploadListener stepListener);
    }

    /**
     * onFileFailed returns true when the failure should end the step without onFinished.
     */
    public interface UploadListener {
        void onFileUploaded(int index, String name, String fileName, String type);

        boolean onFileFailed(int index, String name, String fileName, String errMsg, String type);

        void onFinished(int total, int success, String bucket, String[] errInfo);

        void onErrorDetail(String[] errInfo);
    }

    /**
     * index feeds the request counter in addFile, required picks the step, and ossConfig supplies
     * bucket and endpoint when this is the first file of its step list.
     */
    public static final class UploadFile {
        public int index;
        public String name;
        public String fileName;
        public byte[] content;
        public OSSConfig ossConfig;
        public boolean required;
        public String type;

        public UploadFile(int idx, String name, String fileName, byte[] data,
                          OSSConfig cfg, boolean required, String type) {
            this.index = idx;
            this.name = name;
            this.fileName = fileName;
            this.content = data;
            this.ossConfig = cfg;
            this.required = required;
            this.type = type;
        }
    }
}
