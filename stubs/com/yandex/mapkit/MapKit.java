package com.yandex.mapkit;

import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.user_location.UserLocationLayer;

/**
 * Stand-in for Yandex MapKit's MapKit, written from the app's callers: it makes user location
 * layers; with no map service to connect to, starting and stopping it change nothing.
 */
public final class MapKit {

    MapKit() {
    }

    public UserLocationLayer createUserLocationLayer(MapWindow mapWindow) {
        return new UserLocationLayer();
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
