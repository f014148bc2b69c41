// Stand-in for the map SDK's CameraUpdateFactory: each update computes the map's next camera; pixel
// amounts are the map view's pixels.
package com.tencent.tencentmap.mapsdk.maps;

import android.graphics.Point;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) { return new CameraUpdate(map -> position); }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(map -> map.getCameraPosition().moved(latLng, map.getCameraPosition().zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> map.getCameraPosition().moved(latLng, zoom));
    }

    /** Centres the bounds and takes the largest zoom that shows them within padding px of each edge. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            double[] a = TencentMap.world(bounds.southwest, 0), b = TencentMap.world(bounds.northeast, 0);
            int[] size = map.size();
            double scale = Math.min((size[0] - 2 * padding) / Math.abs(b[0] - a[0]),
                    (size[1] - 2 * padding) / Math.abs(b[1] - a[1]));
            LatLng center = TencentMap.fromWorld((a[0] + b[0]) / 2, (a[1] + b[1]) / 2, 0);
            return map.getCameraPosition().moved(center, (float) (Math.log(scale) / Math.log(2)));
        });
    }

    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(map -> {
            double[] center = map.center();
            return map.getCameraPosition().moved(map.fromScreen(center[0] + xPixel, center[1] + yPixel),
                    map.getCameraPosition().zoom);
        });
    }

    /**
     * Zoom from this and the other factories here is passed through unlimited, so zoomBy, zoomIn,
     * zoomTo or newLatLngBounds can leave the camera past the map's minimum or maximum zoom level,
     * unlike the SDK, whose camera stays within those levels.
     */
    public static CameraUpdate zoomBy(float amount) {
        return new CameraUpdate(map -> map.getCameraPosition().moved(map.getCameraPosition().target,
                map.getCameraPosition().zoom + amount));
    }

    /** Zooms about a point of the view, which keeps showing the same place. */
    public static CameraUpdate zoomBy(float amount, Point focus) {
        return new CameraUpdate(map -> {
            CameraPosition camera = map.getCameraPosition();
            double[] target = TencentMap.world(camera.target, camera.zoom), center = map.center();
            double dx = focus.x - center[0], dy = focus.y - center[1], scale = Math.pow(2, amount);
            LatLng next = TencentMap.fromWorld((target[0] + dx) * scale - dx, (target[1] + dy) * scale - dy,
                    camera.zoom + amount);
            return camera.moved(next, camera.zoom + amount);
        });
    }

    public static CameraUpdate zoomIn() { return zoomBy(1); }

    public static CameraUpdate zoomOut() { return zoomBy(-1); }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(map -> map.getCameraPosition().moved(map.getCameraPosition().target, zoom));
    }
}
