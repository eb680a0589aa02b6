package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback, written from the app's callers.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
