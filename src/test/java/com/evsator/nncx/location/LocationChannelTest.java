/*
 * Robolectric tests that drive the tencent_map location channel through App's text commands and
 * count the events sent on location_map. App writes its replies and events to the PrintStream. run
 * executes the lines and returns only what they printed, and the engine is destroyed after each
 * test.
 */
package com.evsator.nncx.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.App;

@RunWith(RobolectricTestRunner.class)
public class LocationChannelTest {
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();
    private App app;

    private String run(String... lines) throws Exception {
        text.reset();
        for (String line : lines) app.exec(line);
        return text.toString();
    }

    /**
     * Counts the occurrences of the event prefix; the -1 limit keeps trailing empty parts, so an
     * event at the very end is still counted.
     */
    private static int events(String out) { return out.split("event location_map:", -1).length - 1; }

    @After
    public void detach() { app.engine.destroy(); }

    @Test
    public void singleAndPeriodicFixesReachTheEventChannelUntilStopped() throws Exception {
        app = App.launch(new PrintStream(text, true));
        // With once set, only the first fix becomes an event, even though a second fix arrives one
        // interval later.
        String out = run("tencent_map init", "listen location_map",
                "tencent_map startLocation {\"interval\": \"1000\", \"once\": \"true\"}",
                "!Fix 39.9087 116.3975", "wait 1000", "!Fix 39.91 116.4");
        assertTrue(out, out.contains("reply tencent_map.init: null"));
        assertTrue(out, out.contains("\"lat\": \"39.9087\", \"lon\": \"116.3975\""));
        assertTrue(out, out.contains("\"success\": \"true\""));
        assertEquals(out, 1, events(out));
        // Starting again in once mode yields one event for the new fix.
        out = run("tencent_map startLocation {\"interval\": \"1000\", \"once\": \"true\"}", "!Fix 40 117");
        assertEquals(out, 1, events(out));

        // In periodic mode both fixes before stopLocation become events, and the fix after it does
        // not.
        out = run("tencent_map stopLocation",
                "tencent_map startLocation {\"interval\": \"1000\", \"once\": \"false\"}",
                "!Fix 31.2304 121.4737", "wait 1000", "!Fix 31.231 121.474", "wait 1000",
                "tencent_map stopLocation", "!Fix 31.232 121.475");
        assertEquals(out, 2, events(out));
        assertTrue(out, out.contains("\"lat\": \"31.231\", \"lon\": \"121.474\""));
    }

    @Test
    public void startBeforeInitRequestsNothing() throws Exception {
        app = App.launch(new PrintStream(text, true));
        // Without tencent_map init, startLocation produces no event even when a fix arrives.
        String out = run("listen location_map", "tencent_map startLocation {\"once\": \"true\"}", "!Fix 1 2");
        assertEquals(out, 0, events(out));
    }
}
