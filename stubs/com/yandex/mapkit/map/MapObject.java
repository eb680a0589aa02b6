package com.yandex.mapkit.map;

/**
 * Stand-in for Yandex MapKit's MapObject, written from the app's callers: anything a map holds.
 */
public abstract class MapObject {

    /**
     * Takes the object off the map.
     */
    abstract void detach();
}
