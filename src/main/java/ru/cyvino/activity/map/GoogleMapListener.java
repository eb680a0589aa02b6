package ru.cyvino.activity.map;

import com.google.android.gms.maps.GoogleMap;

/**
 * Callback invoked once the Google map is ready.
 */

public interface GoogleMapListener {
    /**
     * Receives the ready map. A fragment calls it only if a listener was set before the fragment's
     * view was created.
     */
    void onMapCreated(GoogleMap googleMap);
}
