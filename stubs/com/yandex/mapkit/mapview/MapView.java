package com.yandex.mapkit.mapview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;

/**
 * Stand-in for Yandex MapKit's MapView, written from the app's callers: a plain view that layouts
 * inflate, holding a Map whose placemarks it shows in a column; it has nothing to start or stop.
 */
public class MapView extends FrameLayout {

    private final Map map;
    private final MapWindow mapWindow;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(229, 227, 223));
        LinearLayout placemarkLayer = new LinearLayout(context);
        placemarkLayer.setOrientation(LinearLayout.VERTICAL);
        addView(placemarkLayer);
        map = new Map(placemarkLayer);
        mapWindow = new MapWindow();
    }

    public Map getMap() {
        return map;
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * The stand-in takes no gestures, so it is always noninteractive.
     */
    public void setNoninteractive(boolean noninteractive) {
    }
}
