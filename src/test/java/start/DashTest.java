/*
 * Pins down the stream helpers that Dash prints: weighted selection among the lowest priority,
 * with timed exclusions read from Robolectric's main-looper clock; segment lookup shifted by a
 * presentation offset and clamped to the table; and how a request spec picks its cache key.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.media.extractor.ChunkTable;
import app.media.io.RequestSpec;
import app.media.manifest.SourceUrl;
import app.media.manifest.TrackRepresentation;
import app.media.manifest.UriRange;
import app.media.stream.ChunkedSegmentIndex;
import app.media.stream.ExclusionTracker;
import app.media.stream.RequestSpecUtils;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashTest {
    /**
     * a and b share priority 1 with weights 0 and 1, and c alone has priority 2; urls lists c
     * first.
     */
    private final SourceUrl a = new SourceUrl("https://a.example/", "x", 1, 0);
    private final SourceUrl b = new SourceUrl("https://b.example/", "y", 1, 1);
    private final SourceUrl c = new SourceUrl("https://c.example/", "z", 2, 1);
    private final List<SourceUrl> urls = Arrays.asList(c, a, b);

    @Test
    public void selectsByWeightAmongLowestPriorityAndHonoursExclusions() {
        ExclusionTracker tracker = new ExclusionTracker();
        assertNull(tracker.select(Collections.emptyList()));
        // b is expected because a carries weight 0.
        assertEquals(b, tracker.select(urls));
        assertEquals(2, tracker.countDistinctKeys(urls));
        // Without a priority only the location goes: a stays out (same location), b stays in.
        tracker.exclude(new SourceUrl("https://a2.example/", "x", Integer.MIN_VALUE, 1), 1000);
        assertEquals(b, tracker.select(urls));
        // The later, shorter exclusion does not cut the first one short: b is still out at 1999 ms
        // and back at 2000 ms.
        tracker.exclude(b, 2000);
        tracker.exclude(b, 500);
        assertEquals(c, tracker.select(urls));
        // With location x and b both excluded, only priority 2 remains selectable.
        assertEquals(1, tracker.countDistinctKeys(urls));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(c, tracker.select(urls));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(b, tracker.select(urls));
        tracker.exclude(c, 10000);
        // clear drops every exclusion at once, before c's 10 s run out.
        tracker.clear();
        assertEquals(2, tracker.countDistinctKeys(urls));
    }

    @Test
    public void segmentIndexShiftsByOffsetAndStaysInTheTable() {
        ChunkTable table = new ChunkTable(new int[] {10, 20, 30}, new long[] {0, 10, 30},
                new long[] {1000, 1000, 1000}, new long[] {0, 1000, 2000});
        ChunkedSegmentIndex index = new ChunkedSegmentIndex(table, 500);
        // Table time is the query time plus the 500 us offset. -900 clamps to segment 0, and 499
        // maps to 999, which is still in segment 0. 500 maps to 1000 and starts segment 1, and
        // 100000 clamps to the last segment.
        assertEquals(0, index.getSegmentNumAtTimeUs(-900, 0));
        assertEquals(0, index.getSegmentNumAtTimeUs(499, 0));
        assertEquals(1, index.getSegmentNumAtTimeUs(500, 0));
        assertEquals(2, index.getSegmentNumAtTimeUs(100000, 0));
        // getTimeUs subtracts the offset again: chunk 1 starts at 1000, which gives 500.
        assertEquals(500, index.getTimeUs(1));
        UriRange range = index.getSegmentUrl(2);
        // Start and length come from the offsets and sizes arrays at index 2, and both are 30.
        assertEquals(30, range.start);
        assertEquals(30, range.length);
        assertEquals("https://c.example/", range.resolve("https://c.example/").toString());
    }

    @Test
    public void requestKeyIsTheRepresentationsOrTheFirstBaseUrls() {
        UriRange init = new UriRange("seg/init.mp4", 100, 50);
        RequestSpec keyed = RequestSpecUtils.buildRequestSpec(new TrackRepresentation(urls, "track-1"), "https://b.example/", init, 0);
        assertEquals("https://b.example/seg/init.mp4", keyed.uri.toString());
        assertEquals(100, keyed.position);
        assertEquals(50, keyed.length);
        assertEquals("track-1", keyed.key);
        RequestSpec unkeyed = RequestSpecUtils.buildRequestSpec(new TrackRepresentation(urls, null), "https://b.example/", init, 0);
        // Without a representation key, the key is the init path resolved against the first base
        // URL in urls, c, not against the base the request is sent to.
        assertEquals("https://c.example/seg/init.mp4", unkeyed.key);
    }
}
