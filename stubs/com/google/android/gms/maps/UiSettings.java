package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings, written from the app's callers: the map's control
 * settings, here only kept.
 */
public final class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings(boolean zoomControlsEnabled) {
        this.zoomControlsEnabled = zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }
}
