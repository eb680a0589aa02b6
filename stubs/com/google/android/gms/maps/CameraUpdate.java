package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' CameraUpdate, written from the app's callers: either a camera
 * position or a box to fit into the map with a padding in pixels.
 */
public final class CameraUpdate {

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update on a map of the given size. A box is centred; its larger span
     * in degrees is fitted into the map's smaller side less the padding, at 256 pixels for 360
     * degrees at zoom 0. A single point or an unmeasured map keeps the current zoom.
     */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (position != null) {
            return position;
        }
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
        int side = Math.min(width, height) - 2 * padding;
        float zoom = current.zoom;
        if (span > 0 && side > 0) {
            zoom = (float) Math.max(0, Math.min(21, Math.log(side * 360 / (256 * span)) / Math.log(2)));
        }
        return new CameraPosition(center, zoom);
    }
}
