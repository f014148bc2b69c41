/*
 * Checks the ids that marker, polygon and polyline adds return on one map view, by running a fixed
 * command sequence and then looking for the replies in order. Ids count up from 1 and keep rising
 * past single removals. They restart at 1 after all overlays of that kind are removed, or after
 * all overlays are cleared.
 */
package com.evsator.nncx.map;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.App;

@RunWith(RobolectricTestRunner.class)
public class OverlayIdsTest {
    private static final String MAP = "plugins.flutter.io/tencent_maps_3 ";
    private static final String MARKER = MAP + "marker#addMarker {\"markerOptions\": {\"position\": [1, 2]}}";
    private static final String POLYGON = MAP + "map#addPolygon {\"polygonOptions\": {}}";
    private static final String POLYLINE = MAP + "map#addPolyline {\"polylineOptions\": {}}";

    /**
     * Each search starts where the previous reply was found, so the replies must appear in the
     * given order. The "#" prefix anchors each search at a method name.
     */
    private static void assertReplies(String out, String... replies) {
        int at = 0;
        for (String reply : replies) {
            at = out.indexOf("#" + reply, at);
            assertTrue(reply + " in order in\n" + out, at >= 0);
        }
    }

    @Test
    public void idsCountFromOneAndRestartAfterRemovingAll() throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        App app = App.launch(new PrintStream(text, true));
        // Trace of the marker section: adds return 1 and 2. Removing marker 1 returns true.
        // Removing it again returns false, as does a remove with no id. The next add returns 3,
        // not a reused 1. After removeAllMarker, ids start again at 1. The polygon and polyline
        // sections follow the same pattern, and removing the unknown polyline 9 still replies
        // null. In the mixed section each kind reaches 2, and after clearAllOverlays all three
        // kinds return 1.
        for (String line : new String[] {"!View 3 {}", MARKER, MARKER,
                MAP + "marker#removeMarker {\"marker\": {\"markerId\": 1}}",
                MAP + "marker#removeMarker {\"marker\": {\"markerId\": 1}}",
                MAP + "marker#removeMarker {\"marker\": {}}", MARKER,
                MAP + "marker#removeAllMarker", MARKER,
                POLYGON, POLYGON, MAP + "map#removePolygon {\"polygonId\": 1}", POLYGON,
                MAP + "map#removeAllPolygon", POLYGON,
                POLYLINE, POLYLINE, MAP + "map#removePolyline {\"polylineId\": 9}", MAP + "map#removeAllPolyline", POLYLINE,
                MARKER, POLYGON, POLYLINE, MAP + "map#clearAllOverlays", MARKER, POLYGON, POLYLINE}) {
            app.exec(line);
        }
        assertReplies(text.toString(),
                "addMarker: {\"markerId\": 1}", "addMarker: {\"markerId\": 2}",
                "removeMarker: true", "removeMarker: false", "removeMarker: false", "addMarker: {\"markerId\": 3}",
                "removeAllMarker: true", "addMarker: {\"markerId\": 1}",
                "addPolygon: {\"id\": 1}", "addPolygon: {\"id\": 2}", "removePolygon: null", "addPolygon: {\"id\": 3}",
                "removeAllPolygon: null", "addPolygon: {\"id\": 1}",
                "addPolyline: 1", "addPolyline: 2", "removePolyline: null", "removeAllPolyline: null", "addPolyline: 1",
                "addMarker: {\"markerId\": 2}", "addPolygon: {\"id\": 2}", "addPolyline: 2",
                "clearAllOverlays: true", "addMarker: {\"markerId\": 1}", "addPolygon: {\"id\": 1}", "addPolyline: 1");
    }
}
