package app.util;

/** Appends to a builder and gives its text. */
public final class StringBuilders {
    public static String appendAndBuild(StringBuilder builder, String first, String second, String third) {
        return builder.append(first).append(second).append(third).toString();
    }
}
