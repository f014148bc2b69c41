// Stand-in for the map SDK's TencentMap: keeps the camera (Web Mercator, 256 px tiles, no rotation or
// tilt on screen), the overlays, the my-location point and the listeners. Nothing is drawn; a tap on
// the view hits the topmost visible marker within 24 dp, else the map at the tapped LatLng.
package com.tencent.tencentmap.mapsdk.maps;

import android.location.Location;
import android.view.View;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle;
import com.tencent.tencentmap.mapsdk.maps.model.Overlay;
import com.tencent.tencentmap.mapsdk.maps.model.Polygon;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class TencentMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinished(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    static final float MIN_ZOOM = 3, MAX_ZOOM = 20;
    private static final double TILE = 256;

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Overlay> overlays = new ArrayList<>();
    private final List<OnMapLoadedCallback> loadedCallbacks = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private float centerX = 0.5f, centerY = 0.5f;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private LocationSource locationSource;
    private boolean myLocationEnabled, loaded, destroyed;
    private Location myLocation;

    TencentMap(View view) { this.view = view; }

    public UiSettings getUiSettings() { return uiSettings; }

    public CameraPosition getCameraPosition() { return camera; }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.change.apply(this);
        float zoom = next.zoom > MAX_ZOOM ? MAX_ZOOM : next.zoom >= MIN_ZOOM ? next.zoom : MIN_ZOOM;
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
            cameraChangeListener.onCameraChangeFinished(camera);
        }
    }

    /** Nothing is drawn, so there are no frames to animate: the camera moves at once. */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    /** Where on the view, as a fraction of its width and height, the camera target is shown. */
    public void setCameraCenterProportion(float x, float y, boolean moveMap) {
        centerX = x;
        centerY = y;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public Marker addMarker(MarkerOptions options) { return add(options == null ? null : new Marker(options, overlays)); }

    /**
     * The options are ignored in this stub, so the polygon has no points or style, unlike the SDK,
     * which builds and draws the polygon from them.
     */
    public Polygon addPolygon(PolygonOptions options) { return add(new Polygon(overlays)); }

    /**
     * The options are ignored here as well, so the polyline has no points or style, whereas the
     * SDK builds and draws it from them.
     */
    public Polyline addPolyline(PolylineOptions options) { return add(new Polyline(overlays)); }

    private <T extends Overlay> T add(T overlay) {
        if (overlay != null) overlays.add(overlay);
        return overlay;
    }

    public void clearAllOverlays() {
        for (Overlay overlay : new ArrayList<>(overlays)) overlay.remove();
    }

    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraChangeListener = listener; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    /** Called once when the view is first shown; a callback added later is not called. */
    public void addOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) loadedCallbacks.add(callback);
    }

    void loaded() {
        if (loaded || destroyed) return;
        loaded = true;
        for (OnMapLoadedCallback callback : loadedCallbacks) callback.onMapLoaded();
    }

    public void setMyLocationStyle(MyLocationStyle style) { myLocationStyle = style; }

    public MyLocationStyle getMyLocationStyle() { return myLocationStyle; }

    /** The source is active while my-location is enabled; it then sets the my-location point. */
    public void setLocationSource(LocationSource source) {
        activate(false);
        locationSource = source;
        activate(myLocationEnabled);
    }

    public void setMyLocationEnabled(boolean enabled) {
        activate(false);
        myLocationEnabled = enabled;
        activate(enabled);
    }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    /** The last fix from the location source while my-location is enabled, else null. */
    public Location getMyLocation() { return myLocationEnabled ? myLocation : null; }

    private void activate(boolean active) {
        if (locationSource == null || !myLocationEnabled) return;
        if (active) locationSource.activate(location -> myLocation = location);
        else locationSource.deactivate();
    }

    public boolean isDestroyed() { return destroyed; }

    void destroy() {
        setMyLocationEnabled(false);
        destroyed = true;
    }

    void tap(float x, float y) {
        Marker hit = null;
        double radius = 24 * view.getResources().getDisplayMetrics().density;
        for (Overlay overlay : overlays) {
            if (!(overlay instanceof Marker) || !((Marker) overlay).isVisible()) continue;
            Marker marker = (Marker) overlay;
            double[] at = toScreen(marker.getPosition());
            if (Math.hypot(at[0] - x, at[1] - y) <= radius
                    && (hit == null || marker.getZIndex() >= hit.getZIndex())) hit = marker;
        }
        if (hit != null) {
            // This stub ignores the listener's boolean result, and a hit marker never also gives a
            // map click, whereas in the SDK the result tells whether the marker consumed the
            // click.
            if (markerClickListener != null) markerClickListener.onMarkerClick(hit);
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    /** The view's point where the camera target is shown. */
    double[] center() {
        return new double[] {
                paddingLeft + (view.getWidth() - paddingLeft - paddingRight) * centerX,
                paddingTop + (view.getHeight() - paddingTop - paddingBottom) * centerY};
    }

    int[] size() { return new int[] {view.getWidth(), view.getHeight()}; }

    double[] toScreen(LatLng latLng) {
        double[] point = world(latLng, camera.zoom), target = world(camera.target, camera.zoom), center = center();
        return new double[] {point[0] - target[0] + center[0], point[1] - target[1] + center[1]};
    }

    LatLng fromScreen(double x, double y) {
        double[] target = world(camera.target, camera.zoom), center = center();
        return fromWorld(target[0] + x - center[0], target[1] + y - center[1], camera.zoom);
    }

    /** Web Mercator pixels of the whole world at a zoom, from the top left (180° W, 85° N). */
    static double[] world(LatLng latLng, double zoom) {
        double size = TILE * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        return new double[] {
                (latLng.longitude + 180) / 360 * size,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    static LatLng fromWorld(double x, double y, double zoom) {
        double size = TILE * Math.pow(2, zoom);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))), x / size * 360 - 180);
    }
}
