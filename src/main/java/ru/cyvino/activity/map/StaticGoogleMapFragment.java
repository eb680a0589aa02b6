/*
 * A non-interactive map preview. getNewInstance turns off the compass, rotation, tilt, zoom
 * controls, and zoom and scroll gestures, so the camera stays at zoom 14 on the first given point.
 * As in the full-screen fragment, a listener set before the view is created is handed the map once
 * it is ready.
 */
package ru.cyvino.activity.map;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import ru.cyvino.geolocation.GeoPoint;

public class StaticGoogleMapFragment extends MySupportGoogleMapFragment {

    /**
     * Read only in onViewCreated, so it must be set through setListener before the fragment's view
     * is created.
     */
    GoogleMapListener listener;

    private static final String MAP_OPTIONS = "MapOptions";

    public static StaticGoogleMapFragment getNewInstance(List<GeoPoint> cooordinats) {
        StaticGoogleMapFragment instance = new StaticGoogleMapFragment();

        // The list must hold at least one point; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        LatLng center = new LatLng(cooordinats.get(0).getLat(), cooordinats.get(0).getLon());
        CameraPosition cameraPosition = CameraPosition.builder().target(center).zoom(14).build();
        GoogleMapOptions googleMapOptions = new GoogleMapOptions()
                .compassEnabled(false)
                .rotateGesturesEnabled(false)
                .tiltGesturesEnabled(false)
                .zoomControlsEnabled(false)
                .zoomGesturesEnabled(false)
                .scrollGesturesEnabled(false)
                .camera(cameraPosition);

        Bundle args = new Bundle();
        args.putParcelable(MAP_OPTIONS, googleMapOptions);
        instance.setArguments(args);

        return instance;
    }

    public void setListener(GoogleMapListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a listener the map is still shown, but no one is told when it is ready.
        if (listener != null) {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    listener.onMapCreated(googleMap);
                }
            });
        }
    }
}
