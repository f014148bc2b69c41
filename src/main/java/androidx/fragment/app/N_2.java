package androidx.fragment.app;

/** Helpers that calls were folded into (not part of androidx). */
public final class N_2 {
    public static String a(StringBuilder builder, String a, String b, String c) {
        return builder.append(a).append(b).append(c).toString();
    }
}
