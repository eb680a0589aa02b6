package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings, written from the app's callers: the map's control
 * settings; the stand-in map has no controls, so they change nothing.
 */
public final class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
