package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions, written from the app's callers: what a marker is made
 * from. The stand-in map lists its markers rather than placing them, so the position is not kept.
 */
public final class MarkerOptions {

    String title;
    String snippet;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
