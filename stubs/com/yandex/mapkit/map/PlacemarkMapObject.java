package com.yandex.mapkit.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Yandex MapKit's PlacemarkMapObject, written from the app's callers: a point on the
 * map, shown as its icon in the map view's placemark layer. A tap on the icon goes to the tap
 * listeners in turn until one of them handles it.
 */
public final class PlacemarkMapObject extends MapObject {

    private final ViewGroup placemarkLayer;
    private final ImageView view;
    private final Point point;
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();

    PlacemarkMapObject(ViewGroup placemarkLayer, Point point) {
        this.placemarkLayer = placemarkLayer;
        this.point = point;
        view = new ImageView(placemarkLayer.getContext());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (MapObjectTapListener listener : new ArrayList<>(tapListeners)) {
                    if (listener.onMapObjectTap(PlacemarkMapObject.this, PlacemarkMapObject.this.point)) {
                        break;
                    }
                }
            }
        });
        placemarkLayer.addView(view);
    }

    public void setIcon(ImageProvider image) {
        view.setImageDrawable(image.getImage(view.getContext()));
    }

    public void addTapListener(MapObjectTapListener listener) {
        tapListeners.add(listener);
    }

    @Override
    void detach() {
        placemarkLayer.removeView(view);
    }
}
