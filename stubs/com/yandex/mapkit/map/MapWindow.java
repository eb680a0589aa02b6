package com.yandex.mapkit.map;

/**
 * Stand-in for Yandex MapKit's MapWindow, written from the app's callers: the window a map is
 * shown in, which the app only hands on to MapKit.
 */
public final class MapWindow {
}
