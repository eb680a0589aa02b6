package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' PolygonOptions, written from the app's callers: the corners and fill
 * colour of a polygon, which the stand-in map does not draw, so they are not kept.
 */
public final class PolygonOptions {

    public PolygonOptions add(LatLng... points) {
        return this;
    }

    public PolygonOptions fillColor(int color) {
        return this;
    }
}
