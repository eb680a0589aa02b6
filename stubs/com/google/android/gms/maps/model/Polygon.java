package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' Polygon, written from the app's callers: a polygon that a GoogleMap
 * holds.
 */
public final class Polygon {

    private final List<LatLng> points;
    private final int fillColor;
    private float strokeWidth = 10;

    public Polygon(PolygonOptions options) {
        this.points = new ArrayList<>(options.points);
        this.fillColor = options.fillColor;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }
}
