/*
 * Collects small static helpers: string building and concatenation shortcuts, one step of a field
 * hash, lookups from stage and policy numbers to ordinals, flags and names, fixed single-provider
 * iterators, and checks that report which named classes cannot be loaded. None of them keeps
 * state.
 */
package app.util;

import com.alibaba.fastjson.parser.JSONScanner;

import service.ServiceProvider;

import provider.DefaultComponentProvider;
import provider.DefaultServiceProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

public final class Strings {
    /**
     * A null argument is appended as the text "null".
     */
    public static StringBuilder newBuilder(String a) {
        return new StringBuilder().append(a);
    }

    public static StringBuilder newBuilder(String a, int b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    public static StringBuffer appendToBuffer(String a, String b) {
        // Unlike newBuilder, a null first argument throws NullPointerException from the
        // StringBuffer constructor.
        return new StringBuffer(a).append(b);
    }

    public static String concat(String a, int b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String concat(String a, int b, String c) {
        return a + b + c;
    }

    public static String concat(String a, Object b) {
        return a + b;
    }

    public static String appendAndBuild(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    public static String appendAndBuild(StringBuilder builder, String a, String b, String c) {
        return builder.append(a).append(b).append(c).toString();
    }

    /** One step of a hash over fields: (result plus the value's hash, 0 for null) * multiplier. */
    public static int combine(Object value, int result, int multiplier) {
        return (result + (value == null ? 0 : value.hashCode())) * multiplier;
    }

    // any value outside 1..5 unboxes null and throws NullPointerException
    public static long stageOrdinal(int stage) {
        // Maps stages 1..5 to 0..4, so stage 3 gives 2.
        return stage == 1 ? 0 : stage == 2 ? 1 : stage == 3 ? 2 : stage == 4 ? 3 : stage == 5 ? 4 : null;
    }

    // any value outside 1..5 unboxes null and throws NullPointerException
    public static boolean isDoneStage(int stage) {
        // Only stages 4 and 5 count as done.
        return stage == 1 ? false : stage == 2 ? false : stage == 3 ? false : stage == 4 ? true : stage == 5 ? true : null;
    }

    public static char charAtOffset(int a, int b, int c, JSONScanner reader) {
        // The three offsets are summed in int, so 2, 3 and 4 read the character at 9.
        return reader.charAt(b + a + c);
    }

    public static HashMap mapOf(String key1, String value1, String key2, String value2) {
        HashMap map = new HashMap();
        // HashMap accepts null keys and values here.
        map.put(key1, value1);
        // If key2 equals key1, value2 replaces value1.
        map.put(key2, value2);
        return map;
    }

    public static void appendAll(StringBuilder builder, String a, char b, String c) {
        // For ("key", '=', "v") the builder gains "key=v".
        builder.append(a);
        builder.append(b);
        builder.append(c);
    }

    public static String workRequestName(int policy) {
        if (policy == 1) {
            return "RUN_AS_NON_EXPEDITED_WORK_REQUEST";
        }
        // Unknown policies give the four-letter text "null", not a null reference.
        return policy == 2 ? "DROP_WORK_REQUEST" : "null";
    }

    public static String stageName(int stage) {
        if (stage == 1) {
            return "INITIALIZE";
        }
        if (stage == 2) {
            return "RESOURCE_CACHE";
        }
        if (stage == 3) {
            return "DATA_CACHE";
        }
        if (stage == 4) {
            return "SOURCE";
        }
        if (stage == 5) {
            return "ENCODE";
        }
        // Stages 1..6 map to names in order; anything else gives the text "null".
        return stage == 6 ? "FINISHED" : "null";
    }

    public static Iterator loadServices() {
        try {
            // The list holds one provider and its iterator cannot remove; any failure while
            // building the provider is rethrown as ServiceConfigurationError with the same message
            // and cause.
            return Arrays.asList(new ServiceProvider[] { new DefaultServiceProvider() }).iterator();
        } catch (Throwable th) {
            throw new ServiceConfigurationError(th.getMessage(), th);
        }
    }

    public static Iterator loadDefaultServices() {
        try {
            // Same wrapping as loadServices, over one default component provider.
            return Arrays.asList(new ComponentProvider[] { new DefaultComponentProvider() }).iterator();
        } catch (Throwable th) {
            throw new ServiceConfigurationError(th.getMessage(), th);
        }
    }

    /** The OCR module's entry class when it is missing, else "". */
    public static String missingOcrClasses() {
        return missingClasses("com.veldavan.face.ocr.verify.DTFOcrFacade");
    }

    /** The wish types a wish session needs, those that are missing, else "". */
    public static String missingWishClasses() {
        return missingClasses("app.face.verify.WishHandler", "com.veldavan.face.api.IDTWish");
    }

    /** The liveness screen, its controller and the face service, those that are missing, else "". */
    public static String missingLivenessClasses() {
        return missingClasses("app.faceverify.FaceVerifyActivity", "app.face.verify.FaceVerifyController",
                "com.veldavan.pelsafen.base.face.PelsafenFaceService");
    }

    private static String missingClasses(String... names) {
        // An empty result means every name loaded.
        StringBuilder missing = new StringBuilder();
        for (String name : names) {
            try {
                // Class.forName also initializes a class it finds; only ClassNotFoundException is
                // caught, so other loading errors propagate.
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                // The comma goes only before the second and later misses, so names A, B, C with B
                // and C absent give "B,C".
                missing.append(missing.length() > 0 ? "," : "").append(name);
            }
        }
        return missing.toString();
    }
}
