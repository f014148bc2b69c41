/*
 * Checks the Media step's output, and calls two classes directly: the segment rules of
 * SlowMotionMetadata, and how PictureFrame.read handles large data, UTF-8 descriptions and bad
 * declared lengths. The frame helper builds the byte layout read expects, with the data length
 * passed in on its own so it can disagree with the bytes present.
 */
package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.tag.PictureFrame;
import data.DataReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import media.metadata.SlowMotionMetadata;
import media.metadata.SlowMotionMetadata.Segment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Test
    public void exampleCallsEachPart() throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        App.launch(new PrintStream(text, true)).exec("!Media");
        String out = text.toString();
        // Splitting on the whole pattern and subtracting one counts its matches: six, one per
        // entry call in Media.
        assertEquals(out, 6, out.split("equal true, same hash true; changed: equal false, same hash false; parcel \\d+ bytes").length - 1);
        assertTrue(out, out.contains("Picture: mimeType=image/png, description=Cover, type 3, 2x1, data [9, 8, 7, 6]"));
        assertTrue(out, out.contains("artwork: type 3, [9, 8, 7, 6]"));
        assertTrue(out, out.contains("describeTypes(5): ( media_type = 1 OR media_type = 2 )"));
        assertTrue(out, out.contains("parent of clip.mp4 exists: true"));
        assertTrue(out, out.contains("WebView: com.android.webview 120.0.6099.43"));
        assertTrue(out, out.contains("received: done"));
    }

    @Test
    public void segmentsMustBeNonEmptyAndInOrderWithoutOverlap() {
        // A segment whose start equals its end, 100 to 100, is refused.
        assertThrows(IllegalArgumentException.class, () -> new Segment(100, 100, 2));
        // An empty list and segments that touch at 100 pass, while overlap (50 inside 0–100) and
        // reverse order (100–200 before 0–50) throw.
        new SlowMotionMetadata(Collections.emptyList());
        new SlowMotionMetadata(Arrays.asList(new Segment(0, 100, 2), new Segment(100, 200, 4)));
        assertThrows(IllegalArgumentException.class,
                () -> new SlowMotionMetadata(Arrays.asList(new Segment(0, 100, 2), new Segment(50, 150, 4))));
        assertThrows(IllegalArgumentException.class,
                () -> new SlowMotionMetadata(Arrays.asList(new Segment(100, 200, 2), new Segment(0, 50, 4))));
    }

    @Test
    public void pictureReadsLargeDataAndUtf8DescriptionAndRejectsBadLengths() {
        byte[] data = new byte[20000];
        // The values repeat every 256 bytes, so a wrong offset or a short read shows up in the
        // array comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // "Über" is five UTF-8 bytes for four characters, so the description length has to be
        // counted in bytes.
        PictureFrame picture = PictureFrame.read(new DataReader(frame("Über", data, data.length)));
        assertEquals("Über", picture.description);
        assertEquals("image/jpeg", picture.mimeType);
        assertArrayEquals(data, picture.data);
        // Declaring one byte more than is present makes read run past the end of the array.
        assertThrows(IndexOutOfBoundsException.class, () -> PictureFrame.read(new DataReader(frame("x", data, data.length + 1))));
        assertThrows(IllegalArgumentException.class, () -> PictureFrame.read(new DataReader(frame("x", data, -1))));
    }

    private static byte[] frame(String description, byte[] data, int declaredLength) {
        byte[] text = description.getBytes(StandardCharsets.UTF_8);
        // The 42 fixed bytes are eight 4-byte ints plus the 10 bytes of "image/jpeg", so the
        // buffer is filled exactly, with nothing left over.
        return ByteBuffer.allocate(42 + text.length + data.length).putInt(3).putInt(10)
                .put("image/jpeg".getBytes(StandardCharsets.US_ASCII)).putInt(text.length).put(text)
                .putInt(640).putInt(480).putInt(24).putInt(0).putInt(declaredLength).put(data).array();
    }
}
