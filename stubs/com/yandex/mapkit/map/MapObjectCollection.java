package com.yandex.mapkit.map;

import android.view.ViewGroup;

import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Yandex MapKit's MapObjectCollection, written from the app's callers: a group of
 * map objects (placemarks and further collections) that is cleared as a whole.
 */
public final class MapObjectCollection extends MapObject {

    private final ViewGroup placemarkLayer;
    private final List<MapObject> children = new ArrayList<>();

    MapObjectCollection(ViewGroup placemarkLayer) {
        this.placemarkLayer = placemarkLayer;
    }

    public MapObjectCollection addCollection() {
        MapObjectCollection collection = new MapObjectCollection(placemarkLayer);
        children.add(collection);
        return collection;
    }

    public PlacemarkMapObject addPlacemark(Point point) {
        PlacemarkMapObject placemark = new PlacemarkMapObject(placemarkLayer, point);
        children.add(placemark);
        return placemark;
    }

    public void clear() {
        for (MapObject child : children) {
            child.detach();
        }
        children.clear();
    }

    @Override
    void detach() {
        clear();
    }
}
