package com.yandex.mapkit.map;

import android.view.ViewGroup;

import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Yandex MapKit's Map, written from the app's callers. A map renderer is not
 * rebuilt: this map keeps its camera position and its map objects, whose placemarks show in the
 * given layer of the map view, and tells its camera listeners of every move.
 */
public final class Map {

    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private final MapObjectCollection mapObjects;
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), 0, 0, 0);

    public Map(ViewGroup placemarkLayer) {
        mapObjects = new MapObjectCollection(placemarkLayer);
    }

    /**
     * Without a renderer the camera gets there at once, so each listener hears of one finished
     * move.
     */
    public void move(CameraPosition position) {
        cameraPosition = position;
        for (CameraListener listener : new ArrayList<>(cameraListeners)) {
            listener.onCameraPositionChanged(this, position, CameraUpdateReason.APPLICATION, true);
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }

    public void addCameraListener(CameraListener listener) {
        cameraListeners.add(listener);
    }
}
