package faceverify;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import com.veldavan.face.network.model.Meta;

import face.params.ValidateParams;

import java.util.List;
import java.util.Map;

/** Names of the liveness actions, and the bitmap work of the liveness screen. */
public final class FaceHelper {
    private static final String[] ACTION_NAMES = {"NoLiveness", "zfaceBlinkLiveness", "LeftYawLiveness",
            "RightYawLiveness", null, "LipMovementLiveness", "PhotinusLiveness", "NearFarLiveness", "EquipmentLiveness"};

    /** The liveness name of an action code, or "null" for a code that has none (e.g. 4 or -1). */
    public static String actionName(int actionCode) {
        String name = actionCode >= 0 && actionCode < ACTION_NAMES.length ? ACTION_NAMES[actionCode] : null;
        return name != null ? name : "null";
    }

    /**
     * Box blur: each pixel becomes the mean of the square of the given radius around it. The
     * bitmap itself is changed when reuse is allowed and it is mutable, else a copy.
     */
    public static Bitmap blur(Bitmap bitmap, int radius, boolean reuse) {
        Bitmap out = reuse && bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = out.getWidth(), h = out.getHeight();
        int[] in = new int[w * h];
        int[] blurred = new int[w * h];
        out.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = Math.max(0, y - radius); dy <= Math.min(h - 1, y + radius); dy++) {
                    for (int dx = Math.max(0, x - radius); dx <= Math.min(w - 1, x + radius); dx++) {
                        int c = in[dy * w + dx];
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                blurred[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        out.setPixels(blurred, 0, w, 0, 0, w, h);
        return out;
    }

    /** Scales to the width, keeping the aspect ratio. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        int height = Math.round(bitmap.getHeight() * (width / (float) bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The chameleon frames' capture data and info, when the capture took any. */
    public static void fillCollectInfo(Map<String, Object> collectInfo, ValidateParams params, List<String> failedFiles) {
        if (params.getChameleonData() != null) {
            collectInfo.put("chameleon", params.getChameleonData());
            collectInfo.put("chameleonExtInfo", params.getChameleonExtInfo());
        }
    }

    /** The uploaded files ("/bucket/object" by evidence name), less the failed ones. */
    public static void fillMeta(Meta meta, ValidateParams params, List<String> failedFiles) {
        List<Pair<String, String>> files = params.getUploadedFiles();
        for (int i = 0; files != null && i < files.size(); i++) {
            if (failedFiles == null || !failedFiles.contains(files.get(i).first)) {
                meta.collectInfo.put(files.get(i).first, files.get(i).second);
            }
        }
    }

    /** The capture's ext info (after a re-sign, the signature of the collect info). */
    public static void appendMetaInfo(Meta meta, ValidateParams params, List<String> failedFiles) {
        if (!TextUtils.isEmpty(params.getExtInfo())) {
            meta.collectInfo.put("extInfo", params.getExtInfo());
        }
    }
}
