package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Google Maps' PolygonOptions, written from the app's callers: the corners and fill
 * colour of a polygon.
 */
public final class PolygonOptions {

    final List<LatLng> points = new ArrayList<>();
    int fillColor;

    public PolygonOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }
}
