package androidx.fragment.app;

/** Helpers that calls were folded into (not part of androidx). */
public final class N_2 {
    /** The wave view's shape code as given: 1 a rectangle, 3 a circle. */
    public static int b(int shape) {
        return shape;
    }

    public static String a(StringBuilder builder, String a, String b, String c) {
        return builder.append(a).append(b).append(c).toString();
    }
}
