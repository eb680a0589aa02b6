/*
 * A full interactive map fragment. getNewInstance packs GoogleMapOptions into the fragment
 * arguments. Once the view exists, the fragment requests the map asynchronously and hands it to
 * its GoogleMapListener.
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

public class GoogleMapFragment extends MySupportGoogleMapFragment {

    /**
     * Bundle key under which the parcelled map options are stored.
     */
    private static final String MAP_OPTIONS = "MapOptions";

    private GoogleMapListener listener;

    public static GoogleMapFragment getNewInstance(List<GeoPoint> coordinates) {
        GoogleMapFragment instance = new GoogleMapFragment();

        GoogleMapOptions googleMapOptions = null;
        // With at least one point, the camera starts on the first point at zoom 14. An empty list
        // falls back to default options.
        if (coordinates.size() > 0) {
            LatLng center = new LatLng(coordinates.get(0).getLat(), coordinates.get(0).getLon());
            CameraPosition cameraPosition = CameraPosition.builder().target(center).zoom(14).build();
            googleMapOptions = new GoogleMapOptions().camera(cameraPosition);

        } else {
            googleMapOptions = new GoogleMapOptions();
        }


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

        // The listener is checked only here, so one set after the view is created never receives
        // the map.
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
