package app.face.model;

import android.content.Context;

import com.veldavan.face.log.RecordService;

/** Resource lookups of the language manager. */
public final class ResourceUtils {
    /** The prefixes of the language files: the liveness page's texts and the guide page's. */
    private static final String[] LANGUAGES = {"FACE", "GUIDE"};

    /** The string, or "" when it cannot be read. */
    public static String getString(Context context, int resId) {
        try {
            return context.getString(resId);
        } catch (RuntimeException e) {
            RecordService.getInstance().recordException(e);
            return "";
        }
    }

    public static String[] listLanguages(Context context) {
        return LANGUAGES.clone();
    }
}
