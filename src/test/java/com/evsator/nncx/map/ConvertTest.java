/*
 * Robolectric tests for Convert, which turns parsed channel arguments into Tencent map camera
 * updates and overlay options. App.parse turns JSON text into the lists and maps that Convert
 * reads. Coordinates are [lat, lng] pairs, and the float argument is the screen density that pixel
 * sizes are multiplied by. Missing or wrongly typed arguments give null, unknown camera update
 * names throw, and options that are not given take defaults.
 */
package com.evsator.nncx.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Color;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer;
import com.tencent.tencentmap.mapsdk.maps.TencentMapOptions;
import com.tencent.tencentmap.mapsdk.maps.TextureMapView;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.App;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {
    private static final Convert CONVERT = Convert.INSTANCE;

    /**
     * Applies the update at density 2 to a real map and reads the camera back, so each step starts
     * from the previous position.
     */
    private static CameraPosition move(TencentMap map, String update) throws Exception {
        map.moveCamera(CONVERT.toCameraUpdate(App.parse(update), 2f));
        return map.getCameraPosition();
    }

    @Test
    public void cameraUpdatesByNameWithPixelsScaledByDensity() throws Exception {
        // Privacy agreement is set before the map view is built.
        TencentMapInitializer.setAgreePrivacy(true);
        TencentMap map = new TextureMapView(RuntimeEnvironment.getApplication(), new TencentMapOptions())
                .getMap(new TencentMapOptions());
        // The pair [0, 10] is latitude then longitude, so the longitude reads 10.
        CameraPosition camera = move(map, "[\"newLatLngZoom\", [0, 10], 10]");
        assertEquals(10.0, camera.target.longitude, 1e-9);
        assertEquals(10f, camera.zoom, 0);
        // 10 logical px at density 2 are 20 px; at zoom 10 the world is 256 * 1024 px wide.
        assertEquals(10 + 20 * 360.0 / (256 * 1024), move(map, "[\"scrollBy\", 10, 0]").target.longitude, 1e-9);
        // zoomBy adds to the current zoom: 10 + 2 = 12, then 12 - 1 = 11 with a focus point.
        assertEquals(12f, move(map, "[\"zoomBy\", 2]").zoom, 0);
        camera = move(map, "[\"zoomBy\", -1, [0, 0]]");
        assertEquals(11f, camera.zoom, 0);
        assertEquals(7f, move(map, "[\"zoomTo\", 7]").zoom, 0);
        // newCameraPosition takes a map with target and zoom; target [30, 40] sets latitude 30.
        assertEquals(30.0, move(map, "[\"newCameraPosition\", {\"target\": [30, 40], \"zoom\": 5}]").target.latitude, 1e-9);
        // A null update gives null, and an unknown name such as tiltTo throws
        // IllegalArgumentException.
        assertNull(CONVERT.toCameraUpdate(null, 2f));
        assertThrows(IllegalArgumentException.class, () -> CONVERT.toCameraUpdate(App.parse("[\"tiltTo\", 3]"), 2f));
    }

    @Test
    public void markerOptionsNeedAPositionAndTakeTheAssetIconFirst() throws Exception {
        // Without a position, no marker options are built.
        assertNull(CONVERT.toMarkerOptions(App.parse("{\"visible\": true}"), 1f));
        Map<String, Object> param = (Map<String, Object>) App.parse(
                "{\"position\": [1.5, 2.5], \"iconAssets\": \"images/car.png\", \"visible\": true, \"alpha\": 0.5}");
        // Both icon sources are given; the asset wins and is looked up under flutter_assets/.
        param.put("iconData", new byte[] {1});
        MarkerOptions options = CONVERT.toMarkerOptions(param, 1f);
        assertEquals(2.5, options.getPosition().longitude, 0);
        assertEquals("flutter_assets/images/car.png", options.getIcon().getAsset());
        assertEquals(0.5f, options.getAlpha(), 0);
        assertEquals(true, options.isVisible());
    }

    @Test
    public void polygonAndPolylineOptions() throws Exception {
        // The entry 5 is not a pair and is skipped, leaving two points; fill and stroke default to
        // the same colour.
        PolygonOptions polygon = CONVERT.toPolygonOptions(App.parse("{\"points\": [[1, 2], 5, [3, 4]]}"), 3f);
        assertEquals(2, polygon.getPoints().size());
        assertEquals(Color.parseColor("#55ffffff"), polygon.getFillColor());
        assertEquals(Color.parseColor("#55ffffff"), polygon.getStrokeColor());
        // strokeWidth is in logical pixels: 2 at density 3 gives 6.
        assertEquals(6f, CONVERT.toPolygonOptions(App.parse("{\"strokeWidth\": 2}"), 3f).getStrokeWidth(), 0);
        // A list instead of a map gives null.
        assertNull(CONVERT.toPolygonOptions(App.parse("[1]"), 3f));

        PolylineOptions polyline = CONVERT.toPolylineOptions(
                App.parse("{\"latlngs\": [[1, 2], [3, 4]], \"width\": 4, \"color\": 255}"), 3f);
        assertEquals(3.0, polyline.getPoints().get(1).latitude, 0);
        // width 4 at density 3 gives 12, while the colour int is passed unchanged; visible is
        // false when it is not given.
        assertEquals(12f, polyline.getWidth(), 0);
        assertEquals(255, polyline.getColor());
        assertEquals(false, polyline.isVisible());
    }

    @Test
    public void myLocationStyleOnlyFromAMap() throws Exception {
        TencentMapBuilder builder = new TencentMapBuilder();
        // A list is ignored and leaves no style on the builder; a map sets the icon, stroke width
        // and location type.
        CONVERT.interpretMyLocationStyle(RuntimeEnvironment.getApplication(), List.of(1), builder);
        assertNull(builder.getMLocationStyle());
        CONVERT.interpretMyLocationStyle(RuntimeEnvironment.getApplication(),
                App.parse("{\"icon\": \"images/me.png\", \"strokeWidth\": 3.7, \"locationType\": 2}"), builder);
        com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle style = builder.getMLocationStyle().toMyLocationStyle();
        assertEquals("flutter_assets/images/me.png", style.getIcon().getAsset());
        // The stroke width 3.7 ends up as 3, so its fractional part is dropped.
        assertEquals(3, style.getStrokeWidth());
        assertEquals(2, style.getMyLocationType());
    }
}
