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

/**
 * Stand-in for Google Maps' GoogleMap, written from the app's callers. A map renderer is not
 * rebuilt: this map keeps its camera, shows each marker as a line in a plain view (see
 * Marker), draws no polygons and calls its listeners: map loaded once the view has been laid
 * out, camera change on every move, info-window click when a marker's line is tapped.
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
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera;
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
        return new Marker(options, markerLayer, markerClick);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon();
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

    /**
     * Without a renderer there is no location dot to show.
     */
    public void setMyLocationEnabled(boolean enabled) {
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
