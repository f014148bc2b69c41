/*
 * One shared ASCII charset constant, taken straight from StandardCharsets.
 */
package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class TextCharsets {
    public static final Charset ASCII = StandardCharsets.US_ASCII;
}
