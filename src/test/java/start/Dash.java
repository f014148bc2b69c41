/*
 * Exercises the stream helpers for the !Dash script step and prints each result. Base URLs are
 * ordered and selected under a timed exclusion, and a three-chunk segment index maps playback
 * times to segments and byte ranges. A request spec is then built for an init range. The 5 s
 * exclusion runs out through app.idle, which advances the main-looper clock that DashTest shows
 * the tracker follows.
 */
package start;

import app.media.extractor.ChunkTable;
import app.media.io.RequestSpec;
import app.media.manifest.SourceUrl;
import app.media.manifest.TrackRepresentation;
import app.media.manifest.UriRange;
import app.media.stream.ChunkedSegmentIndex;
import app.media.stream.ExclusionTracker;
import app.media.stream.RequestSpecUtils;
import app.media.stream.MediaIoException;
import app.media.stream.SourceUrlComparator;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** README example: "!Dash" calls the DASH stream helpers. */
public final class Dash implements Step {
    @Override
    public void run(App app, String args) throws Exception {
        PrintStream out = app.out;
        // Three base URLs: two of priority 1 (weights 1 and 3), one of priority 2.
        List<SourceUrl> urls = Arrays.asList(new SourceUrl("https://c.example/v/", "c", 2, 1),
                new SourceUrl("https://a.example/v/", "a", 1, 1), new SourceUrl("https://b.example/v/", "b", 1, 3));
        // Sorting a copy leaves urls in its given order, with c first, which the request key below
        // depends on.
        List<SourceUrl> sorted = new ArrayList<>(urls);
        sorted.sort(SourceUrlComparator.INSTANCE);
        out.print("sorted:");
        for (SourceUrl url : sorted) out.print(" " + url.location + "(" + url.priority + ")");
        out.println();
        ExclusionTracker tracker = new ExclusionTracker();
        SourceUrl picked = tracker.select(urls);
        out.println("select: " + picked.url + ", priorities " + tracker.countDistinctKeys(urls));
        // The picked URL is kept out for 5000 ms of device time; countDistinctKeys is printed
        // before and after to show how the selectable priorities change.
        tracker.exclude(picked, 5000);
        out.println("excluded " + picked.location + " for 5 s: select " + tracker.select(urls).url + ", priorities " + tracker.countDistinctKeys(urls));
        app.idle(5000);
        out.println("5 s later: select " + tracker.select(urls).url + ", priorities " + tracker.countDistinctKeys(urls));
        // A segment index over three chunks of 2 s.
        ChunkTable table = new ChunkTable(new int[] {100, 200, 300}, new long[] {0, 100, 300},
                new long[] {2_000_000, 2_000_000, 2_000_000}, new long[] {0, 2_000_000, 4_000_000});
        ChunkedSegmentIndex index = new ChunkedSegmentIndex(table, 0);
        // With offset 0, 3 000 000 us falls in segment 1 (from 2 000 000 us, bytes 100+200). 4 000
        // 000 us starts segment 2 (bytes 300+300). 9 000 000 us lies past the table and stays at
        // its last segment, 2.
        for (long timeUs : new long[] {3_000_000, 4_000_000, 9_000_000}) {
            long segment = index.getSegmentNumAtTimeUs(timeUs, 6_000_000);
            UriRange range = index.getSegmentUrl(segment);
            out.println("time " + timeUs + " us: segment " + segment + " from " + index.getTimeUs(segment)
                    + " us, bytes " + range.start + "+" + range.length);
        }
        // The request for the init range of a representation without a cache key.
        TrackRepresentation representation = new TrackRepresentation(urls, null);
        // No cache key is given, so the key comes from the first base URL in urls (c) with
        // init.mp4, while the uri is built on the b base passed here.
        RequestSpec spec = RequestSpecUtils.buildRequestSpec(representation, "https://b.example/v/",
                new UriRange("init.mp4", 0, 500), 1);
        out.println("request: " + spec.uri + " at " + spec.position + " length " + spec.length + ", key " + spec.key
                + ", flags " + spec.flags);
        out.println(new MediaIoException("video/x-unknown").getMessage());
        out.println(new MediaIoException("Bad range", 416, null).getMessage());
    }
}
