package app.util;

/** Appends to a builder and gives its text. */
public final class N_2 {
    public static String a(StringBuilder builder, String a, String b, String c) {
        return builder.append(a).append(b).append(c).toString();
    }
}
