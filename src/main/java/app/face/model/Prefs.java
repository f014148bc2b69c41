/*
 * Wraps one private SharedPreferences file, dtf_prefs, in static methods. init must run first;
 * until then reads return their defaults and writes are dropped. Strings are stored base64-encoded
 * and decoded on read.
 */
package app.face.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 封装类
 */
public final class Prefs {

    private static SharedPreferences preferences;

    /**
     * 获取Boolean值
     */
    public static boolean getBoolean(String key) {
        if (preferences == null || key == null) {
            return false;
        }

        return preferences.getBoolean(key, false);
    }

    /**
     * 获取String值 (默认使用base64进行解码)
     */
    public static String getString(String key, String defValue) {
        if (preferences == null) {
            return defValue;
        }
        // When the key is absent, defValue itself goes through the decoder; defValue is returned
        // unchanged only when decoding yields null.
        byte[] decoded = DataUtils.base64Decode(preferences.getString(key, defValue));
        return decoded == null ? defValue : new String(decoded);
    }

    /**
     * 初始化方法
     */
    public static void init(Context context) {
        // Only the first call's context is used; later calls do nothing.
        if (preferences == null) {
            preferences = context.getSharedPreferences("dtf_prefs", Context.MODE_PRIVATE);
        }
    }

    /**
     * 存储Boolean值
     */
    public static void putBoolean(String key, boolean value) {
        if (preferences == null || key == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // apply writes to disk asynchronously.
        editor.apply();
    }

    /**
     * 存储String值 (默认使用base64进行编码)
     *
     * @param value 最好不要存敏感信息
     */
    public static void putString(String key, String value) {
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        // A null value deletes the key instead of storing anything.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, DataUtils.base64EncodeString(value));
        }
        editor.apply();
    }
}
