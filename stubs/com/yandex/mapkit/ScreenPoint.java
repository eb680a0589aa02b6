package com.yandex.mapkit;

/**
 * Stand-in for Yandex MapKit's ScreenPoint, written from the app's callers: a point on the
 * screen in pixels.
 */
public final class ScreenPoint {

    private final float x;
    private final float y;

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
