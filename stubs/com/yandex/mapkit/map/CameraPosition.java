package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

/**
 * Stand-in for Yandex MapKit's CameraPosition, written from the app's callers: the point the
 * camera looks at; without a renderer its zoom, azimuth and tilt are not kept.
 */
public final class CameraPosition {

    private final Point target;

    public CameraPosition(Point target, float zoom, float azimuth, float tilt) {
        this.target = target;
    }

    public Point getTarget() {
        return target;
    }
}
