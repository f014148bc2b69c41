/*
 * Coordinates model downloads per type string. startDownload registers callers in
 * downloadCallbacks under a class-wide lock and starts a ModelVerifier download with a per-type
 * callback class. That callback later calls notifySuccess or notifyError, which removes the
 * waiting list and fans the result out. checkModels drives the whole sequence, posting each step
 * through TaskExecutor and re-entering itself after each success. Model files live under the app
 * files directory in dtf/model. There the find methods match files by MD5, and the delete and
 * clean methods remove them by key or by the "_high" suffix.
 */
package app.face.model;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.text.TextUtils;

import app.faceverify.FaceUtils;
import app.pelsafen.capture.FaceSessionManager;
import baseverify.ModelVerifier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;

import app.util.Strings;
import app.task.TaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Remote model download orchestration (face, mouth, quality).
 */
public final class ModelDownloader {
    /**
     * An entry marks a pending download for its type and holds the callbacks waiting on it.
     * startDownload adds it, and notifySuccess or notifyError removes it.
     */
    private static ConcurrentHashMap downloadCallbacks = new ConcurrentHashMap();

    /**
     * The whole method holds the class lock, so checking for a pending entry and registering a new
     * one cannot interleave with another caller or with the notify methods. A null or unknown type
     * is only logged, and no callback is ever invoked for it.
     */
    public static void startDownload(final Context context, final String type, boolean force, Map params, APICallback callback) {
        synchronized (ModelDownloader.class) {
            if (type == null || (!"FACE".equals(type) && !"RAW".equals(type) && !"QUALITY".equals(type) && !"MOUTH".equals(type))) {
                RecordService.getInstance().recordEvent(2, "modelDownload", "type", type == null ? "NULL" : type);
                return;
            }
            // A download of this type is already pending, so the caller joins its list instead of
            // starting a second one.
            if (downloadCallbacks.get(type) != null) {
                if (callback != null) {
                    ((CopyOnWriteArrayList) downloadCallbacks.get(type)).add(callback);
                }
                return;
            }
            CopyOnWriteArrayList callbacks = new CopyOnWriteArrayList();
            if (callback != null) {
                callbacks.add(callback);
            }
            // The list is registered before the download starts, so any request arriving meanwhile
            // joins it.
            downloadCallbacks.put(type, callbacks);
            byte typeIndex = -1;
            switch (type) {
                case "FACE":
                    typeIndex = 1;
                    break;
                case "MOUTH":
                    typeIndex = 2;
                    break;
                case "QUALITY":
                    typeIndex = 3;
                    break;
                case "RAW":
                    typeIndex = 0;
                    break;
            }

            // Each branch hands ModelVerifier the callback class for its type, which reports back
            // under the same type name.
            switch (typeIndex) {
                case 1: {
                    // Caller-supplied URLs are placed ahead of the built-in ones. The key given to
                    // ModelVerifier is the same string findFaceModel later matches files against.
                    List givenUrls = params != null ? (List) params.get("fd4ddd72c85fd5fe2913be520df32ed0") : null;
                    List urls = new ArrayList();
                    if ("FACE".equals(type)) {
                        if (givenUrls != null) {
                            urls.addAll(givenUrls);
                        }
                        urls.add("https://gw.alipayobjects.com/render/p/yuyan_npm/@alipay_dtfconfig/1.0.1/lib/pelsafen.face.android.wasm");
                        urls.add("https://tianshu.alicdn.com/7504f3f0-aca8-4636-b486-e396559d3efb.png");
                        urls.add("https://cn-shanghai-aliyun-cloudauth.oss-cn-shanghai.aliyuncs.com/model/pelsafen.face.dat");
                    }
                    new ModelVerifier("fd4ddd72c85fd5fe2913be520df32ed0", null).download(context, urls, force, new FaceModelCallback());
                    return;
                }
                case 2: {
                    List givenUrls = params != null ? (List) params.get("7285eadd525a120c8b462f859ab3d6c2") : null;
                    List urls = new ArrayList();
                    if (givenUrls != null) {
                        urls.addAll(givenUrls);
                    }
                    urls.add("https://renderdev.alipay.com/p/yuyan_npm/@alipay_dtfconfig/dev-s090011679550/lib/pelsafen.mouth.wasm");
                    urls.add("https://cn-shanghai-aliyun-cloudauth.oss-cn-shanghai.aliyuncs.com/model/pelsafen.mouth.dat");
                    new ModelVerifier("7285eadd525a120c8b462f859ab3d6c2", null).download(context, urls, force, new MouthModelCallback());
                    return;
                }
                case 0: {
                    // A RAW download takes its URLs, expected MD5 and file name entirely from
                    // params. Without params, all three are null.
                    List rawUrls = params != null ? (List) params.get("urls") : null;
                    String md5 = params != null ? (String) params.get("md5") : null;
                    String fileName = params != null ? (String) params.get("fileName") : null;
                    new ModelVerifier(md5, fileName).download(context, rawUrls, force, new RawModelCallback());
                    // RAW falls through into the quality download
                }
                // When entered from RAW, type is not "QUALITY", so this download starts with an
                // empty URL list and completes under "QUALITY", not "RAW".
                case 3: {
                    List givenUrls = params != null ? (List) params.get("e047462a83518c799c4082850d19c250") : null;
                    List urls = new ArrayList();
                    if ("QUALITY".equals(type)) {
                        if (givenUrls != null) {
                            urls.addAll(givenUrls);
                        }
                        urls.add("https://gw.alipayobjects.com/render/p/yuyan_npm/@alipay_dtfconfig/1.0.2/lib/pelsafen.quality.android.wasm");
                        urls.add("https://tianshu.alicdn.com/64ce83c2-97db-4024-9af3-ef6ffee08f52.png");
                        urls.add("https://cn-shanghai-aliyun-cloudauth.oss-cn-shanghai.aliyuncs.com/model/pelsafen.quality.2.2.7.android.dat");
                    }
                    // Uses the same key that checkModels passes to findModelFile for the quality
                    // file.
                    new ModelVerifier("e047462a83518c799c4082850d19c250", null).download(context, urls, force, new QualityModelCallback());
                    return;
                }
                default:
                    return;
            }
        }
    }

    /**
     * The list is removed under the lock, so the next startDownload for this type starts a new
     * download. The callbacks then run outside the lock, and each receives "SUCCESS" rather than
     * the download's own result.
     */
    public static void notifySuccess(String type) {
        List list;
        synchronized (ModelDownloader.class) {
            list = (List) downloadCallbacks.remove(type);
        }
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ((APICallback) it.next()).onSuccess("SUCCESS");
            }
        }
    }

    /**
     * Same removal as notifySuccess, passing code, msg and errorType unchanged to every waiter. A
     * type with no pending entry is ignored.
     */
    public static void notifyError(String type, String code, String msg, String errorType) {
        List list;
        synchronized (ModelDownloader.class) {
            list = (List) downloadCallbacks.remove(type);
        }
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ((APICallback) it.next()).onError(code, msg, errorType);
            }
        }
    }

    /**
     * Ensures models one step at a time, in order: face, then mouth, then quality, then the
     * optional "_high" RAW model. Each successful download re-enters this method to check the next
     * step, and only the RAW step reports to callback.
     */
    public static void checkModels(final Context context, final List<String> faceUrls,
                                   final List<String> qualityUrls, final List<String> mouthUrls,
                                   final boolean force, final APICallback<String> callback) {
        // A one-element array lets the anonymous callback see which step this call selected. The
        // step is set before each download is posted.
        final String[] currentStep = new String[1];
        APICallback stepCallback = new APICallback() {
            @Override
            public final void onSuccess(Object result) {
                String status = (String) result;
                if ("RAW".equals(currentStep[0])) {
                    if (callback != null) {
                        callback.onSuccess(status);
                    }
                } else {
                    // The re-check starts from the face step again. Steps already satisfied pass
                    // through because their assets or files are now found.
                    checkModels(context, faceUrls, qualityUrls, mouthUrls, force, callback);
                }
            }

            @Override
            public final void onError(String code, String msg, String type) {
                if (callback != null) {
                    // A failed RAW download still reports success, so the optional model never
                    // fails the chain. Other failures pass the step name in place of the message.
                    if ("RAW".equals(currentStep[0])) {
                        callback.onSuccess("SUCCESS");
                    } else {
                        callback.onError(code, currentStep[0], type);
                    }
                }
            }
        };
        // A bundled asset counts as ready. Otherwise findFaceModel hashes files in the model
        // directory until one matches the face key.
        if (!hasFaceAsset(context) && findFaceModel(context) == null) {
            currentStep[0] = "FACE";
            Map faceParams = new HashMap();
            if (faceUrls != null && faceUrls.size() > 0) {
                faceParams.put("fd4ddd72c85fd5fe2913be520df32ed0", faceUrls);
            }
            startDownloadAsync(context, "FACE", force, faceParams, stepCallback);
            return;
        }
        AndroidClientConfig androidClientConfig =
                FaceSessionManager.getInstance().getAndroidClientConfig();
        // The mouth and quality steps apply only when the client config enables them or force is
        // set. With no config and force unset, both are skipped.
        boolean mouthReady =
                (androidClientConfig != null && androidClientConfig.enableMouthLiveness()) || force;
        if (mouthReady && !hasMouthAsset(context) && findMouthModel(context) == null) {
            currentStep[0] = "MOUTH";
            Map mouthParams = new HashMap();
            if (mouthUrls != null && mouthUrls.size() > 0) {
                mouthParams.put("7285eadd525a120c8b462f859ab3d6c2", mouthUrls);
            }
            startDownloadAsync(context, "MOUTH", force, mouthParams, stepCallback);
            return;
        }
        boolean qualityReady =
                (androidClientConfig != null && androidClientConfig.enableQualityConfig()) || force;
        if (qualityReady && !hasAsset(context, "pelsafen.quality.dat")
                && findModelFile(context, "e047462a83518c799c4082850d19c250", false) == null) {
            // The quality step is recorded under its key rather than "QUALITY", so that key is
            // what onError passes as the message.
            currentStep[0] = "e047462a83518c799c4082850d19c250";
            Map qualityParams = new HashMap();
            if (qualityUrls != null && qualityUrls.size() > 0) {
                qualityParams.put("e047462a83518c799c4082850d19c250", qualityUrls);
            }
            startDownloadAsync(context, "QUALITY", force, qualityParams, stepCallback);
            return;
        }
        // The RAW step is attempted only when the config carries LV_FACE_MODEL. Each early exit
        // below ends the chain through stepCallback with "SUCCESS".
        if (androidClientConfig != null && androidClientConfig.clientExtParams != null &&
                androidClientConfig.clientExtParams.containsKey("LV_FACE_MODEL")) {
            try {
                currentStep[0] = "RAW";
                Object lvFaceModel = androidClientConfig.clientExtParams.get("LV_FACE_MODEL");
                if (lvFaceModel == null) {
                    stepCallback.onSuccess("SUCCESS");
                    return;
                }

                // The value is read as a JSON object such as
                // {"urls":[...],"md5":"…","disable":false}. Setting disable to true removes any
                // existing _high files.
                JSONObject json = (JSONObject) JSON.parse(lvFaceModel.toString());
                if (json.getBooleanValue("disable")) {
                    deleteHighModels(context);
                    stepCallback.onSuccess("SUCCESS");
                    return;
                }
                JSONArray urlArray = json.getJSONArray("urls");
                if (urlArray == null || urlArray.isEmpty()) {
                    stepCallback.onSuccess("SUCCESS");
                    return;
                }
                // Null URL entries are dropped. An empty list or a blank md5 skips the download.
                List urls = new ArrayList();
                Iterator it = urlArray.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Object url = it.next();
                    if (url != null) {
                        urls.add(url.toString());
                    }
                }

                if (urls.isEmpty()) {
                    stepCallback.onSuccess("SUCCESS");
                    return;
                }
                String md5 = json.getString("md5");
                if (md5 == null || md5.trim().isEmpty()) {
                    stepCallback.onSuccess("SUCCESS");
                    return;
                }
                Map rawParams = new HashMap();
                rawParams.put("urls", urls);
                rawParams.put("md5", md5);
                // The file is saved as md5 + "_high", the suffix that findModelFile and
                // deleteHighModels look for.
                rawParams.put("fileName", md5 + "_high");

                // With a null md5 and highProfile set, findModelFile returns the first _high file
                // without hashing it. It is hashed here: a match ends the chain, and a mismatch
                // deletes every _high file before downloading again.
                File highModelFile = findModelFile(context, null, true);
                if (highModelFile != null) {
                    if (md5.equals(DataUtils.fileMd5(highModelFile.getAbsolutePath()))) {
                        stepCallback.onSuccess("SUCCESS");
                        return;
                    }
                    deleteHighModels(context);
                }
                startDownloadAsync(context, "RAW", force, rawParams, stepCallback);
            } catch (Throwable th) {
                RecordService.getInstance().recordException(th);
                stepCallback.onSuccess("SUCCESS");
            }
        } else {
            // With no LV_FACE_MODEL entry, the RAW step completes at once and reports "SUCCESS".
            currentStep[0] = "RAW";
            stepCallback.onSuccess("SUCCESS");
        }
    }

    /**
     * Returns null when md5 is null and highProfile is false. With an empty md5 it returns the
     * first candidate file without hashing. Otherwise every candidate is read in full to compare
     * its MD5 with md5. With highProfile set, only names ending in "_high" are candidates.
     */
    public static File findModelFile(Context context, String md5, boolean highProfile) {
        String modelDir = getModelDir(context);
        if (TextUtils.isEmpty(modelDir) || (md5 == null && !highProfile)) {
            return null;
        }
        File[] listFiles = new File(modelDir).listFiles();
        if (listFiles == null || listFiles.length <= 0) {
            return null;
        }
        for (File file : listFiles) {
            if (!highProfile || file.getName().endsWith("_high")) {
                if (TextUtils.isEmpty(md5)) {
                    return file;
                }
                if (md5.equals(DataUtils.fileMd5(file.getAbsolutePath()))) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Asks FaceUtils to delete files in the model directory matching the "_high" suffix. It does
     * nothing when no model directory is available.
     */
    public static void deleteHighModels(Context context) {
        String modelDir = getModelDir(context);
        if (!TextUtils.isEmpty(modelDir)) {
            FaceUtils.deleteMatchingFiles(new File(modelDir), null, "_high");
        }
    }

    /**
     * Clears both stored model URLs, then deletes the whole model directory. The list FaceUtils
     * returns is recorded as deleteFailList when it is non-empty.
     */
    public static void cleanAllModels(Context context) {
        RecordService.getInstance().recordEvent(4, "modelDownload", "status", "clean");
        Prefs.putString("faceModelURL", null);
        Prefs.putString("mouthModelURL", null);
        String modelDir = getModelDir(context);
        if (!TextUtils.isEmpty(modelDir)) {
            List<String> listDeleteFiles = FaceUtils.deleteDirectoryPath(modelDir);
            if (listDeleteFiles.size() > 0) {
                RecordService.getInstance().recordEvent(2, "modelDownload", "deleteFailList",
                        Arrays.toString(listDeleteFiles.toArray()));
            }
        }
    }

    /**
     * An empty or unrecognised type cleans everything. FACE and MOUTH also clear their stored URL.
     * QUALITY has none, so only its files are deleted.
     */
    public static void cleanModel(Context context, String type) {
        String urlPrefKey;
        String modelKey;
        if (TextUtils.isEmpty(type)) {
            cleanAllModels(context);
            return;
        }
        RecordService.getInstance().recordEvent(4, "modelDownload",
                "status", "clean",
                "type", type);
        char typeIndex = 65535;
        // Each hash match is confirmed with equals because different strings can share a hash
        // code. typeIndex 65535 means no type matched.
        int hashCode = type.hashCode();
        if (hashCode != 2149981) {
            if (hashCode != 73548967) {
                if (hashCode == 1369197791 && type.equals("QUALITY")) {
                    typeIndex = 2;
                }
            } else if (type.equals("MOUTH")) {
                typeIndex = 1;
            }
        } else if (type.equals("FACE")) {
            typeIndex = 0;
        }
        if (typeIndex != 0) {
            if (typeIndex != 1) {
                if (typeIndex != 2) {
                    cleanAllModels(context);
                    return;
                } else {
                    urlPrefKey = null;
                    modelKey = "e047462a83518c799c4082850d19c250";
                }
            } else {
                urlPrefKey = "mouthModelURL";
                modelKey = "7285eadd525a120c8b462f859ab3d6c2";
            }
        } else {
            urlPrefKey = "faceModelURL";
            modelKey = "fd4ddd72c85fd5fe2913be520df32ed0";
        }
        if (urlPrefKey != null) {
            Prefs.putString(urlPrefKey, null);
        }
        deleteModelFiles(context, modelKey);
    }

    /**
     * Deletes model files matched by modelKey, the same key that the downloads and finders use for
     * that type.
     */
    public static void deleteModelFiles(Context context, String modelKey) {
        String modelDir = getModelDir(context);
        if (!TextUtils.isEmpty(modelDir)) {
            FaceUtils.deleteMatchingFiles(new File(modelDir), modelKey, null);
        }
    }

    /**
     * Returns filesDir/dtf/model after passing it to FaceUtils.mkdirsIfMissing. It returns null
     * without a context or a files directory, which turns every find, delete and clean method into
     * a no-op.
     */
    public static String getModelDir(Context context) {
        if (context == null) {
            return null;
        }
        File filesDir = context.getFilesDir();
        String absolutePath = filesDir != null ? filesDir.getAbsolutePath() : null;
        if (absolutePath == null) {
            return null;
        }
        StringBuilder sb = Strings.newBuilder(absolutePath);
        sb.append(File.separator).append("dtf").append(File.separator).append("model");
        String modelDir = sb.toString();
        FaceUtils.mkdirsIfMissing(new File(modelDir));
        return modelDir;
    }

    /**
     * An asset counts as present only if openFd succeeds. Any exception, including one for a
     * missing asset, gives false, and the descriptor is closed either way.
     */
    private static boolean hasAsset(Context context, String assetName) {
        AssetFileDescriptor fd = null;
        try {
            fd = context.getAssets().openFd(assetName);
            if (fd == null) {
                return false;
            } else {
                return true;
            }
        } catch (Throwable t) {

        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (Throwable t) {

                }
            }
        }
        return false;
    }

    public static File findFaceModel(Context context) {
        return findModelFile(context, "fd4ddd72c85fd5fe2913be520df32ed0", false);
    }

    public static File findMouthModel(Context context) {
        return findModelFile(context, "7285eadd525a120c8b462f859ab3d6c2", false);
    }

    /**
     * Posts startDownload to TaskExecutor so that checkModels and its callbacks return at once.
     * The class lock is taken on the worker thread.
     */
    private static void startDownloadAsync(final Context context, final String type,
                                           final boolean force, final Map map,
                                           final APICallback callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                ModelDownloader.startDownload(context, type, force, map, callback);
            }
        });
    }

    /**
     * A bundled face model makes the face step count as done without any download.
     */
    public static boolean hasFaceAsset(Context context) {
        return hasAsset(context, "pelsafen.face.dat");
    }

    public static boolean hasMouthAsset(Context context) {
        return hasAsset(context, "pelsafen.mouth.dat");
    }
}
