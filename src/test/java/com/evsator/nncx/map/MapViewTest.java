/*
 * Drives a map platform view through text commands passed to App.exec and checks the lines written
 * back to the captured stream. Each test launches a fresh App that writes into text, and after
 * each test the engine is destroyed. run() empties the buffer before a batch, so a returned string
 * holds only that batch's output. One test checks the replies to camera, zoom, marker and distance
 * calls and then the tap reports. The other checks that a location fix moves the my-location point
 * and that the view holds exactly one sensor listener until it is disposed.
 */
package com.evsator.nncx.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.ViewGroup;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.TencentMapOptions;
import com.tencent.tencentmap.mapsdk.maps.TextureMapView;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import start.App;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    /**
     * The trailing space lets a method and its arguments be appended directly. Replies name the
     * channel without that space, which is why the assertions use MAP.trim().
     */
    private static final String MAP = "plugins.flutter.io/tencent_maps_1 ";
    /**
     * The PrintStream over this buffer autoflushes, so each reply is in the buffer by the time
     * exec returns.
     */
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();
    private App app;

    private String run(String... lines) throws Exception {
        // Clearing first keeps launch output and earlier batches out of the string that the
        // assertions search.
        text.reset();
        for (String line : lines) app.exec(line);
        return text.toString();
    }

    @Before
    public void launch() throws Exception { app = App.launch(new PrintStream(text, true)); }

    @After
    public void detach() { app.engine.destroy(); }

    /**
     * Takes the last child of the content view, where the test expects the newest platform view to
     * be, and reads its TencentMap.
     */
    private TencentMap map() {
        ViewGroup content = app.activity.findViewById(android.R.id.content);
        return ((TextureMapView) content.getChildAt(content.getChildCount() - 1)).getMap(new TencentMapOptions());
    }

    @Test
    public void mapViewAnswersDartAndReportsTaps() throws Exception {
        // "!View 1 {}" creates view 1 with empty creation params, and the _1 suffix of the channel
        // addresses that view. The marker is placed at the camera target.
        String out = run("!View 1 {}", MAP + "map#waitForMap",
                MAP + "camera#move {\"cameraUpdate\": [\"newLatLngZoom\", [39.9087, 116.3975], 16]}",
                MAP + "map#getZoomLevel",
                MAP + "marker#addMarker {\"markerOptions\": {\"position\": [39.9087, 116.3975], \"visible\": true}}",
                MAP + "utils#distanceBetween {\"aLat\": 39.9087, \"aLng\": 116.3975, \"bLat\": 31.2304, \"bLng\": 121.4737}");
        assertTrue(out, out.contains("reply " + MAP.trim() + ".map#waitForMap: null"));
        assertTrue(out, out.contains("camera#moveFinish: {\"position\": {\"bearing\": 0.0, \"target\": [39.9087, 116.3975], \"tilt\": 0.0, \"zoom\": 16.0}}"));
        assertTrue(out, out.contains("map#getZoomLevel: 16.0"));
        // The pattern captures the digits after "distanceBetween: ". The (?s) flag lets .* run
        // across line breaks, so the match can span the whole output.
        double metres = Double.parseDouble(out.replaceAll("(?s).*distanceBetween: ([0-9.]+).*", "$1"));
        // The two points are about 1,067 km apart. The 3 km tolerance absorbs differences in the
        // earth model used.
        assertEquals(1_067_000, metres, 3_000);

        android.view.View view = app.activity.findViewById(android.R.id.content);
        // Centre of the content view in pixels. The camera target, and so the marker, is drawn
        // there, so the first tap should hit the marker.
        String center = " " + view.getWidth() / 2 + " " + view.getHeight() / 2;
        // The tap at 5,5 lies away from the marker, so it is reported as a map tap. At zoom 16 its
        // position is still close to the target, hence the 39.91 prefix.
        out = run("!Tap 1" + center, "!Tap 1 5 5");
        assertTrue(out, out.contains("marker#onTap: {\"markerId\": 1}"));
        assertTrue(out, out.contains("map#onTap: {\"position\": [39.91"));
    }

    @Test
    public void myLocationPointFollowsFixesWithOneSensorListener() throws Exception {
        // The location permission and an orientation sensor are both set up before the view is
        // created, so the view that enables my-location can use them.
        shadowOf(app.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        // The style update sets only fillColor, and the test then checks that the icon stays null.
        // "!Fix 22.5 114.1" feeds a location fix.
        run("tencent_map init", "!View 1 {\"isEnableMyLocation\": true}",
                MAP + "map#updateMyLocationStyle {\"style\": {\"fillColor\": 255}}", "!Fix 22.5 114.1");
        Location location = map().getMyLocation();
        assertEquals(22.5, location.getLatitude(), 1e-9);
        assertEquals(114.1, location.getLongitude(), 1e-9);
        assertEquals(255, map().getMyLocationStyle().getFillColor());
        assertEquals(null, map().getMyLocationStyle().getIcon());
        // The view must register exactly one listener, and disposing it must remove that listener
        // again.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        start.View.views.get(1).dispose();
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }
}
