package com.yandex.mapkit.map;

/**
 * Stand-in for Yandex MapKit's MapWindow, written from the app's callers: the window a map is
 * shown in.
 */
public final class MapWindow {

    private final Map map;

    public MapWindow(Map map) {
        this.map = map;
    }
}
