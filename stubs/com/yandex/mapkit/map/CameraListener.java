package com.yandex.mapkit.map;

/**
 * Stand-in for Yandex MapKit's CameraListener, written from the app's callers.
 */
public interface CameraListener {
    void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean finished);
}
