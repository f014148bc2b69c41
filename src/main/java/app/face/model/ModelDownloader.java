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
     * Maps a download type to the callbacks waiting on it. A present key means a download of that
     * type is already running. The entry is removed only by notifySuccess or notifyError.
     */
    private static ConcurrentHashMap downloadCallbacks = new ConcurrentHashMap();

    /**
     * Only FACE, RAW, QUALITY and MOUTH are accepted. Any other type, or null, is logged and
     * dropped without calling the callback.
     */
    public static void startDownload(final Context context, final String t, boolean str, Map hashMap, APICallback aPICallback) {
        synchronized (ModelDownloader.class) {
            if (t == null || (!"FACE".equals(t) && !"RAW".equals(t) && !"QUALITY".equals(t) && !"MOUTH".equals(t))) {
                RecordService.getInstance().recordEvent(2, "modelDownload", "type", t == null ? "NULL" : t);
                return;
            }
            // A second request for a type already in flight only joins the waiting list and does
            // not start another download.
            if (downloadCallbacks.get(t) != null) {
                if (aPICallback != null) {
                    ((CopyOnWriteArrayList) downloadCallbacks.get(t)).add(aPICallback);
                }
                return;
            }
            CopyOnWriteArrayList copyOnWriteArrayList = new CopyOnWriteArrayList();
            if (aPICallback != null) {
                copyOnWriteArrayList.add(aPICallback);
            }
            // The entry is registered even when there is no callback, so concurrent requests are
            // still deduplicated.
            downloadCallbacks.put(t, copyOnWriteArrayList);
            byte b2 = -1;
            switch (t) {
                case "FACE":
                    b2 = 1;
                    break;
                case "MOUTH":
                    b2 = 2;
                    break;
                case "QUALITY":
                    b2 = 3;
                    break;
                case "RAW":
                    b2 = 0;
                    break;
            }

            switch (b2) {
                case 1: {
                    List list2 = hashMap != null ? (List) hashMap.get("fd4ddd72c85fd5fe2913be520df32ed0") : null;
                    String b3 = "fd4ddd72c85fd5fe2913be520df32ed0";
                    List arrayList = new ArrayList();
                    // Caller-supplied URLs come first, and the built-in URLs are appended after
                    // them.
                    if ("FACE".equals(t)) {
                        if (list2 != null) {
                            arrayList.addAll(list2);
                        }
                        arrayList.add("https://gw.alipayobjects.com/render/p/yuyan_npm/@alipay_dtfconfig/1.0.1/lib/pelsafen.face.android.wasm");
                        arrayList.add("https://tianshu.alicdn.com/7504f3f0-aca8-4636-b486-e396559d3efb.png");
                        arrayList.add("https://cn-shanghai-aliyun-cloudauth.oss-cn-shanghai.aliyuncs.com/model/pelsafen.face.dat");
                    }
                    new ModelVerifier(b3, null).download(context, arrayList, str, new FaceModelCallback());
                    return;
                }
                case 2: {
                    List list3 = hashMap != null ? (List) hashMap.get("7285eadd525a120c8b462f859ab3d6c2") : null;
                    String b4 = "7285eadd525a120c8b462f859ab3d6c2";
                    List c2 = new ArrayList();
                    if (list3 != null) {
                        c2.addAll(list3);
                    }
                    c2.add("https://renderdev.alipay.com/p/yuyan_npm/@alipay_dtfconfig/dev-s090011679550/lib/pelsafen.mouth.wasm");
                    c2.add("https://cn-shanghai-aliyun-cloudauth.oss-cn-shanghai.aliyuncs.com/model/pelsafen.mouth.dat");
                    new ModelVerifier(b4, null).download(context, c2, str, new MouthModelCallback());
                    return;
                }
                case 0: {
                    List list = hashMap != null ? (List) hashMap.get("urls") : null;
                    String str4 = hashMap != null ? (String) hashMap.get("md5") : null;
                    String str5 = hashMap != null ? (String) hashMap.get("fileName") : null;
                    ModelVerifier modelVerifier = new ModelVerifier(str4, str5);
                    modelVerifier.download(context, list, str, new RawModelCallback());
                    // RAW falls through into the quality download
                }
                case 3: {
                    List list3 = hashMap != null ? (List) hashMap.get("e047462a83518c799c4082850d19c250") : null;
                    String b5 = "e047462a83518c799c4082850d19c250";
                    List c2 = new ArrayList();
                    if ("QUALITY".equals(t)) {
                        if (list3 != null) {
                            c2.addAll(list3);
                        }
                        c2.add("https://gw.alipayobjects.com/render/p/yuyan_npm/@alipay_dtfconfig/1.0.2/lib/pelsafen.quality.android.wasm");
                        c2.add("https://tianshu.alicdn.com/64ce83c2-97db-4024-9af3-ef6ffee08f52.png");
                        c2.add("https://cn-shanghai-aliyun-cloudauth.oss-cn-shanghai.aliyuncs.com/model/pelsafen.quality.2.2.7.android.dat");
                    }
                    new ModelVerifier(b5, null).download(context, c2, str, new QualityModelCallback());
                    return;
                }
                default:
                    return;
            }
        }
    }

    public static void notifySuccess(String str) {
        List list;
        // The list is removed under the lock, but the callbacks run outside it. A callback can
        // then start a new download of the same type without being added to the list that is
        // finishing.
        synchronized (ModelDownloader.class) {
            list = (List) downloadCallbacks.remove(str);
        }
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ((APICallback) it.next()).onSuccess("SUCCESS");
            }
        }
    }

    public static void notifyError(String str, String str2, String str3, String str4) {
        List list;
        synchronized (ModelDownloader.class) {
            list = (List) downloadCallbacks.remove(str);
        }
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ((APICallback) it.next()).onError(str2, str3, str4);
            }
        }
    }

    /**
     * Ensures models one step at a time, in order: face, then mouth, then quality, then the
     * optional "_high" RAW model. Each successful download re-enters this method to check the next
     * step, and only the RAW step reports to aPICallback.
     */
    public static void checkModels(final Context context, final List<String> list,
                                   final List<String> list2, final List<String> list3,
                                   final boolean force, final APICallback<String> aPICallback) {
        // Holds the step being run, so the shared callback can tell the RAW step from the others.
        final String[] strArr = new String[1];
        APICallback anonymousClass1 = new APICallback() {
            @Override
            public final void onSuccess(Object o) {
                String s = (String) o;
                if ("RAW".equals(strArr[0])) {
                    if (aPICallback != null) {
                        aPICallback.onSuccess(s);
                    }
                } else {
                    checkModels(context, list, list2, list3, force, aPICallback);
                }
            }

            @Override
            public final void onError(String str, String str2, String str3) {
                if (aPICallback != null) {
                    // A RAW failure is reported as success, so the optional model never fails the
                    // chain. Other failures pass the step name as the second argument.
                    if ("RAW".equals(strArr[0])) {
                        aPICallback.onSuccess("SUCCESS");
                    } else {
                        aPICallback.onError(str, strArr[0], str3);
                    }
                }
            }
        };
        boolean noFace = !hasFaceAsset(context) && findFaceModel(context) == null;
        if (noFace) {
            strArr[0] = "FACE";
            Map hashMap = new HashMap();
            if (list != null && list.size() > 0) {
                hashMap.put("fd4ddd72c85fd5fe2913be520df32ed0", list);
            }
            startDownloadAsync(context, "FACE", force, hashMap, anonymousClass1);
            return;
        }
        AndroidClientConfig androidClientConfig =
                FaceSessionManager.getInstance().getAndroidClientConfig();
        // Mouth and quality models are needed only when enabled in the client config or when force
        // is set.
        boolean mouthReady =
                (androidClientConfig != null && androidClientConfig.enableMouthLiveness()) || force;
        if (mouthReady && !hasMouthAsset(context) && findMouthModel(context) == null) {
            strArr[0] = "MOUTH";
            Map hashMap2 = new HashMap();
            if (list3 != null && list3.size() > 0) {
                hashMap2.put("7285eadd525a120c8b462f859ab3d6c2", list3);
            }
            startDownloadAsync(context, "MOUTH", force, hashMap2, anonymousClass1);
            return;
        }
        boolean qualityReady =
                (androidClientConfig != null && androidClientConfig.enableQualityConfig()) || force;
        if (qualityReady && !hasAsset(context, "pelsafen.quality.dat")
                && findModelFile(context, "e047462a83518c799c4082850d19c250", false) == null) {
            // This step stores its model key rather than "QUALITY", and errors from it report that
            // key.
            strArr[0] = "e047462a83518c799c4082850d19c250";
            Map hashMap3 = new HashMap();
            if (list2 != null && list2.size() > 0) {
                hashMap3.put("e047462a83518c799c4082850d19c250", list2);
            }
            startDownloadAsync(context, "QUALITY", force, hashMap3, anonymousClass1);
            return;
        }
        // The RAW step runs only when the client ext params contain LV_FACE_MODEL. Any missing or
        // incomplete part of that config ends the chain with success.
        if (androidClientConfig != null && androidClientConfig.clientExtParams != null &&
                androidClientConfig.clientExtParams.containsKey("LV_FACE_MODEL")) {
            try {
                strArr[0] = "RAW";
                Object lvFaceModel = androidClientConfig.clientExtParams.get("LV_FACE_MODEL");
                if (lvFaceModel == null) {
                    anonymousClass1.onSuccess("SUCCESS");
                    return;
                }

                String configJsonStr = lvFaceModel.toString();
                JSONObject json = (JSONObject) JSON.parse(configJsonStr);
                String type = "disable";
                boolean disable = json.getBooleanValue(type);
                // "disable": true removes any "_high" model already on disk.
                if (disable) {
                    deleteHighModels(context);
                    anonymousClass1.onSuccess("SUCCESS");
                    return;
                }
                String key = "urls";
                JSONArray jSONArray = json.getJSONArray(key);
                if (jSONArray == null || jSONArray.isEmpty()) {
                    anonymousClass1.onSuccess("SUCCESS");
                    return;
                }
                List arrayList = new ArrayList();
                Iterator it = jSONArray.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Object jSONObject = it.next();
                    if (jSONObject != null) {
                        arrayList.add(jSONObject.toString());
                    }
                }

                if (arrayList.isEmpty()) {
                    anonymousClass1.onSuccess("SUCCESS");
                    return;
                }
                String md5 = json.getString("md5");
                if (md5 == null || md5.trim().isEmpty()) {
                    anonymousClass1.onSuccess("SUCCESS");
                    return;
                }
                Map hashMap4 = new HashMap();
                hashMap4.put("urls", arrayList);
                hashMap4.put("md5", md5);
                // The stored file name is "<md5>_high", which is the suffix findModelFile and
                // deleteHighModels look for.
                hashMap4.put("fileName", md5 + "_high");

                // An existing "_high" file whose hash matches is kept. Otherwise it is deleted
                // before the new download.
                File highModelFile = findModelFile(context, null, true);
                if (highModelFile != null) {
                    String highMd5 = DataUtils.fileMd5(highModelFile.getAbsolutePath());
                    if (md5.equals(highMd5)) {
                        anonymousClass1.onSuccess("SUCCESS");
                        return;
                    }
                    deleteHighModels(context);
                }
                startDownloadAsync(context, "RAW", force, hashMap4, anonymousClass1);
            } catch (Throwable th) {
                RecordService.getInstance().recordException(th);
                anonymousClass1.onSuccess("SUCCESS");
            }
        } else {
            strArr[0] = "RAW";
            anonymousClass1.onSuccess("SUCCESS");
        }
    }

    /**
     * Returns null when str is null and highProfile is false. With an empty str it returns the
     * first candidate file without hashing. Otherwise every candidate is read in full to compare
     * its MD5 with str. With highProfile set, only names ending in "_high" are candidates.
     */
    public static File findModelFile(Context context, String str, boolean highProfile) {
        String modelDir = getModelDir(context);
        if (TextUtils.isEmpty(modelDir) || (str == null && !highProfile)) {
            return null;
        }
        File[] listFiles = new File(modelDir).listFiles();
        if (listFiles == null || listFiles.length <= 0) {
            return null;
        }
        for (File file : listFiles) {
            boolean match = !highProfile || file.getName().endsWith("_high");
            if (match) {
                if (TextUtils.isEmpty(str)) {
                    return file;
                }
                String fileMd5 = DataUtils.fileMd5(file.getAbsolutePath());
                if (str.equals(fileMd5)) {
                    return file;
                }
            }
        }
        return null;
    }

    public static void deleteHighModels(Context context) {
        String modelDir = getModelDir(context);
        if (!TextUtils.isEmpty(modelDir)) {
            File modelDirFile = new File(modelDir);
            FaceUtils.deleteMatchingFiles(modelDirFile, null, "_high");
        }
    }

    /**
     * Clears both stored model URLs and deletes the whole model directory. Files that could not be
     * deleted are logged.
     */
    public static void cleanAllModels(Context context) {
        RecordService.getInstance().recordEvent(4, "modelDownload", "status", "clean");
        Prefs.putString("faceModelURL", null);
        Prefs.putString("mouthModelURL", null);
        String modelDir = getModelDir(context);
        if (!TextUtils.isEmpty(modelDir)) {
            List<String> listDeleteFiles = (List) FaceUtils.deleteDirectoryPath(modelDir);
            if (listDeleteFiles.size() > 0) {
                RecordService.getInstance().recordEvent(2, "modelDownload", "deleteFailList",
                        Arrays.toString(listDeleteFiles.toArray()));
            }
        }
    }

    /**
     * An empty type cleans everything. FACE, MOUTH and QUALITY map to their model keys. Any other
     * type also cleans everything.
     */
    public static void cleanModel(Context context, String str) {
        String str2;
        if (TextUtils.isEmpty(str)) {
            cleanAllModels(context);
            return;
        }
        RecordService.getInstance().recordEvent(4, "modelDownload",
                "status", "clean",
                "type", str);
        char c = 65535;
        int hashCode = str.hashCode();
        // These hashCode checks stand for a string switch on "FACE", "MOUTH" and "QUALITY". The
        // equals calls guard against hash collisions.
        if (hashCode != 2149981) {
            if (hashCode != 73548967) {
                if (hashCode == 1369197791 && str.equals("QUALITY")) {
                    c = 2;
                }
            } else if (str.equals("MOUTH")) {
                c = 1;
            }
        } else if (str.equals("FACE")) {
            c = 0;
        }
        if (c != 0) {
            if (c != 1) {
                if (c != 2) {
                    cleanAllModels(context);
                    return;
                } else {
                    // QUALITY has no stored URL entry to clear.
                    str2 = null;
                    str = "e047462a83518c799c4082850d19c250";
                }
            } else {
                str2 = "mouthModelURL";
                str = "7285eadd525a120c8b462f859ab3d6c2";
            }
        } else {
            str2 = "faceModelURL";
            str = "fd4ddd72c85fd5fe2913be520df32ed0";
        }
        if (str2 != null) {
            Prefs.putString(str2, null);
        }
        deleteModelFiles(context, str);
    }

    public static void deleteModelFiles(Context context, String str) {
        String modelDir = getModelDir(context);
        if (!TextUtils.isEmpty(modelDir)) {
            FaceUtils.deleteMatchingFiles(new File(modelDir), str, null);
        }
    }

    /**
     * Resolves <filesDir>/dtf/model and creates it if missing, so every call may touch the disk.
     * Returns null without a context or files dir.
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
     * Any failure to open counts as absent. openFd also throws for assets stored compressed, so
     * those read as missing too.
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
     * Runs startDownload on the TaskExecutor, so the caller returns at once and callbacks arrive
     * on another thread.
     */
    private static void startDownloadAsync(final Context context, final String type,
                                           final boolean str, final Map map,
                                           final APICallback aPICallback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                ModelDownloader.startDownload(context, type, str, map, aPICallback);
            }
        });
    }

    public static boolean hasFaceAsset(Context context) {
        boolean hasAsset = hasAsset(context, "pelsafen.face.dat");
        return hasAsset;
    }

    public static boolean hasMouthAsset(Context context) {
        boolean hasAsset = hasAsset(context, "pelsafen.mouth.dat");
        return hasAsset;
    }
}
