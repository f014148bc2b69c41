/*
 * List helpers: getFirst falls back to a default on empty; getLast needs a non-empty list.
 */
package app.util;

import java.util.List;

public final class ListUtils {
    public static <T> T getFirst(List<? extends T> list, T defaultValue) {
        return list.isEmpty() ? defaultValue : list.get(0);
    }

    public static <T> T getLast(List<? extends T> list) {
        return list.get(list.size() - 1);
    }
}
