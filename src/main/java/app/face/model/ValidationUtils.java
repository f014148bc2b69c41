package app.face.model;

import android.text.TextUtils;

import java.util.List;

/** Text checks. */
public final class ValidationUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** Null, empty or only whitespace. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** The items joined with ","; "" for null. */
    public static String listToString(List<String> items) {
        return items == null ? "" : TextUtils.join(",", items);
    }
}
