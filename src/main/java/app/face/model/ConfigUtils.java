/*
 * Holds the face and guide configuration objects as shared static state and provides helpers
 * around them. validateConfig checks a JSON config by substrings of its keys and reports the bad
 * keys. decodeBitmap loads an image from a data-URI style base64 string, or falls back to a file
 * path or asset name. applyOverlayStyle pushes optional colors and a shadow alpha onto a
 * CommAlertOverlay, and resetConfigs replaces all four static objects with fresh ones.
 */
package app.face.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;

import app.pelsafen.capture.FaceSessionManager;

import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.config.FaceConfig;
import com.veldavan.face.config.GuideConfig;
import com.veldavan.face.ui.overlay.CommAlertOverlay;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class ConfigUtils {

    /**
     * Public and mutable; resetConfigs swaps in a new instance, so code that kept the old
     * reference keeps seeing the old values.
     */
    public static FaceConfig faceConfig = new FaceConfig();
    public static GuideConfig guideConfig = new GuideConfig();

    private static JSONObject infoConfigParsed = new JSONObject();
    private static JSONObject functionConfig = new JSONObject();


    /**
     * 校验实名页面的相关配置是否正确<br/>
     * 包含Color的字段，调用Color.parseColor校验颜色值是否正确<br/>
     * 包含Alpha的字段，判断alpha值是否在0-1之间<br/>
     * 包含Base64的字段，校验是否为支持的图片base64格式<br/>
     *
     * @param validKey 支持的参数列表
     * @param config   配置
     * @return 非法的字段列表
     */
    public static List<String> validateConfig(List<String> validKey, JSONObject config, StringBuilder errorMsg) {
        // Keys are checked by case-sensitive substring, so one key can pass through several
        // checks; for example bgColorAlpha is tested as a color and as an alpha and can be listed
        // twice. A key missing from validKey only adds a message and is not listed as illegal.
        // errorMsg must not be null when a message is appended.
        List<String> illegalKeys = new ArrayList<>();
        for (String key : config.keySet()) {
            if (validKey != null && !validKey.contains(key)) {
                errorMsg.append(key + "没有匹配.\n");
            }
            if (key.contains("Color")) {
                boolean legal = true;
                try {
                    String colorValue = config.getString(key);
                    Color.parseColor(colorValue);
                } catch (Throwable e) {
                    legal = false;
                    errorMsg.append(key).append("非法.\n");
                }
                if (!legal) {
                    illegalKeys.add(key);
                }
            }
            // The range is inclusive: 0.3 and 1 pass, while 1.5 and a non-numeric string fail. NaN
            // also fails because both comparisons are false.
            if (key.contains("Alpha")) {
                boolean legal = true;
                try {
                    String alphaValue = config.getString(key);
                    Double alpha = Double.parseDouble(alphaValue);
                    if (!(alpha >= 0 && alpha <= 1)) {
                        legal = false;
                    }
                } catch (Throwable e) {
                    legal = false;
                }
                if (!legal) {
                    errorMsg.append(key).append("非法.\n");
                    illegalKeys.add(key);
                }
            }
            if (key.contains("Base64")) {
                boolean legal = true;
                try {
                    String base64Value = config.getString(key);
                    // An empty or absent value is allowed. Otherwise only the three data URI
                    // prefixes are accepted, and an exception while reading the value leaves the
                    // key legal.
                    if (!TextUtils.isEmpty(base64Value)) {
                        if (!base64Value.startsWith("data:image/jpeg;base64,") && !base64Value.startsWith("data:image/jpg;base64,") && !base64Value.startsWith("data:image/png;base64,")) {
                            legal = false;
                            errorMsg.append(key).append("图片base64格式不支持.\n");
                        }
                    }
                } catch (Throwable e) {
                }
                if (!legal) {
                    illegalKeys.add(key);
                }
            }
        }
        return illegalKeys;
    }

    /**
     * 通过base64字符串或文件路径/assets资源名 获取bitmap
     *
     * @param base64 图片base64字符串
     * @param assets 文件路径或assets资源名
     * @return 图片
     */
    public static Bitmap decodeBitmap(String base64, String assets) {
        Bitmap result = null;
        if (!TextUtils.isEmpty(base64)) {
            // Strips a data URI header: "data:image/png;base64,XXXX" splits into two parts and
            // only XXXX is decoded; a string without a comma is decoded whole.
            String[] data = base64.split(",");
            if (data.length > 1) {
                base64 = data[1];
            }
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Throwable throwable) {
            }
        }
        // Runs when base64 is empty or fails to decode into a bitmap. Errors on either path are
        // swallowed, so null means neither source produced an image.
        if (result == null && !TextUtils.isEmpty(assets)) {
            try {
                File file = new File(assets);
                // 文件存在时读取文件，否则从assets中读取
                InputStream inputStream = file.exists() ? new FileInputStream(file)
                        : FaceSessionManager.getInstance().getContextOrInit().getAssets().open(assets);
                result = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * 重置配置
     */
    public static void resetConfigs() {
        guideConfig = new GuideConfig();
        faceConfig = new FaceConfig();
        infoConfigParsed = new JSONObject();
        functionConfig = new JSONObject();
    }

    public static final class OverlayStyle {
        /**
         * The value 1 marks a color as unset; applyOverlayStyle skips that setter and the overlay
         * keeps its own color.
         */
        public int titleColor = 1;
        public int msgColor = 1;
        public int confirmColor = 1;
        public int cancelColor = 1;
        public float shadowAlpha = 0.25f;
    }

    public static void applyOverlayStyle(CommAlertOverlay overlay, OverlayStyle style) {
        if (1 != style.titleColor) {
            overlay.setTitleColor(style.titleColor);
        }
        if (1 != style.msgColor) {
            overlay.setMsgColor(style.msgColor);
        }
        if (1 != style.confirmColor) {
            overlay.setConfirmColor(style.confirmColor);
        }
        if (1 != style.cancelColor) {
            overlay.setCancelColor(style.cancelColor);
        }
        // Unlike the colors, the alpha has no unset value and is applied every time, 0.25 by
        // default.
        overlay.setBackgroundShadowAlpha(style.shadowAlpha);
    }
}
