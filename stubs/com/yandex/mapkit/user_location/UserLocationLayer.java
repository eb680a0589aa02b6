package com.yandex.mapkit.user_location;

import com.yandex.mapkit.map.MapWindow;

/**
 * Stand-in for Yandex MapKit's UserLocationLayer, written from the app's callers: the layer that
 * would show the user on a map window, here only whether it is visible.
 */
public final class UserLocationLayer {

    private final MapWindow mapWindow;
    private boolean visible;

    public UserLocationLayer(MapWindow mapWindow) {
        this.mapWindow = mapWindow;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
