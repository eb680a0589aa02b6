package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap, written from the app's callers. A map renderer is not
 * rebuilt: this map keeps its camera, markers and polygons, shows each marker as a line in a
 * plain view (see Marker) and calls its listeners: map loaded once the view has been laid out,
 * camera change on every move, info-window click when a marker's line is tapped.
 */
public final class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameLayout view;
    private final LinearLayout markerLayer;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final UiSettings uiSettings;
    private CameraPosition camera;
    private boolean myLocationEnabled;
    private boolean loaded;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    private final View.OnClickListener markerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick((Marker) v.getTag());
            }
        }
    };

    GoogleMap(FrameLayout view, GoogleMapOptions options) {
        this.view = view;
        camera = options.camera != null ? options.camera : CameraPosition.builder().build();
        uiSettings = new UiSettings(options.zoomControlsEnabled);
        markerLayer = new LinearLayout(view.getContext());
        markerLayer.setOrientation(LinearLayout.VERTICAL);
        view.addView(markerLayer);
        loaded = view.isLaidOut();
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                loaded = true;
                callMapLoaded();
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markerLayer, markers, markerClick);
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight());
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /**
     * Without a renderer there is nothing to animate: the camera moves at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * The callback runs once, on the main thread, after the map's view has been laid out (at
     * once if it already has).
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        callMapLoaded();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    private void callMapLoaded() {
        final OnMapLoadedCallback callback = mapLoadedCallback;
        if (loaded && callback != null) {
            mapLoadedCallback = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }
}
