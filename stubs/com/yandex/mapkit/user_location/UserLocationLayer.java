package com.yandex.mapkit.user_location;

/**
 * Stand-in for Yandex MapKit's UserLocationLayer, written from the app's callers: the layer that
 * would show the user on a map window; without a renderer there is nothing to show.
 */
public final class UserLocationLayer {

    public void setVisible(boolean visible) {
    }
}
