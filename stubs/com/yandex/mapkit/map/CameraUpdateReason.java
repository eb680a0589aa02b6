package com.yandex.mapkit.map;

/**
 * Stand-in for Yandex MapKit's CameraUpdateReason, written from the app's callers: who moved the
 * camera.
 */
public enum CameraUpdateReason {
    GESTURES,
    APPLICATION
}
