package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Polygon, written from the app's callers: a polygon on the map; without
 * a renderer it is not drawn, so its stroke changes nothing.
 */
public final class Polygon {

    public void setStrokeWidth(float width) {
    }
}
