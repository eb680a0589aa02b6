package com.yandex.mapkit;

import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.user_location.UserLocationLayer;

/**
 * Stand-in for Yandex MapKit's MapKit, written from the app's callers: it makes user location
 * layers and knows whether it is started.
 */
public final class MapKit {

    private boolean started;

    MapKit() {
    }

    public UserLocationLayer createUserLocationLayer(MapWindow mapWindow) {
        return new UserLocationLayer(mapWindow);
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }
}
