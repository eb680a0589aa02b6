/*
 * Shows every task that has a location on one Google map. onCreate loads all geo tasks and
 * attaches a GoogleMapFragment built from an empty coordinate list, so the map opens with default
 * camera options. onMapCreated adds one titled marker per task and records which task each marker
 * belongs to. After the map loads, it fits the camera to all markers and makes a tap on a marker's
 * info window open that task's detail screen.
 */
package ru.cyvino.activity.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.cyvino.R;
import ru.cyvino.activity.BaseMAActivity;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.database.model.Task;
import ru.cyvino.geolocation.GeoPoint;
import ru.cyvino.utils.DatabaseUtils;

public class TaskGoogleMapActivity extends BaseMAActivity implements GoogleMapListener {

    /**
     * Rebuilt in onMapCreated with one point per task that has a geo object or sector. The
     * map-loaded callback reads it later to compute the bounds.
     */
    private List<GeoPoint> coordinates;
    private List<Task> geoTasks = new ArrayList<>();
    /**
     * Links each marker back to its task id, so the info-window click can find which task to open.
     */
    private HashMap<Marker, Long> markermap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_map_fullscreen);

        coordinates = new ArrayList<>();

        getIntent().getLongExtra("task_id", 0);

        geoTasks = DatabaseUtils.getAllGeoTasks(this);

        // The list is still empty here, so the fragment uses default options rather than centring
        // on a task.
        GoogleMapFragment googleMapFragment = GoogleMapFragment.getNewInstance(coordinates);
        googleMapFragment.setListener(this);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.google_map_layout, googleMapFragment);
        fragmentTransaction.commit();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg_drawable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.exit));
        }
    }

    @Override
    public void onMapCreated(final GoogleMap googleMap) {
        // With no tasks nothing is drawn and the camera keeps its default position.
        if (geoTasks.size() == 0) {

            return;
        } else if (geoTasks.size() > 0) {

            markermap = new HashMap<>();
            coordinates = new ArrayList<>();

            for (Task task : geoTasks) {
                GeoPoint geoPoint = null;

                // A sector task is placed at the sector's own ltd/lgt point; its polygon is not
                // drawn on this map.
                if (task.getGeoObject() != null) {
                    geoPoint = new GeoPoint(task.getGeoObject().getLtd(), task.getGeoObject().getLgt());
                    coordinates.add(geoPoint);
                } else if (task.getGeoSector() != null) {
                    geoPoint = new GeoPoint(task.getGeoSector().getLtd(), task.getGeoSector().getLgt());
                    coordinates.add(geoPoint);
                }
                String title = task.getTitle();
                // A title or description stored as the literal text "null" is shown as the
                // localised "not specified" string.
                if (title.equals("null")) {
                    title = getString(R.string.not_specified);
                }

                String snippet = task.getDescription();
                if (snippet.equals("null")) {
                    snippet = getString(R.string.not_specified);
                }

                // The title and snippet become the two lines of the marker's info window.
                Marker marker = googleMap.addMarker(new MarkerOptions().title(title).
                        snippet(snippet).
                        position(new LatLng(geoPoint.getLat(), geoPoint.getLon())));

                markermap.put(marker, task.getId());
            }
            // Bounds are fitted after the map has loaded, because newLatLngBounds needs the
            // laid-out map size. Padding is 10 pixels.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (GeoPoint gpt : coordinates) {
                        builder.include(new LatLng(gpt.getLat(), gpt.getLon()));
                    }

                    LatLngBounds bounds = builder.build();
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 10);
                    googleMap.moveCamera(cu);
                    // Registered only after the map has loaded, so info-window taps before that do
                    // nothing.
                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            Intent intent;
                            intent = new Intent(getApplicationContext(), TaskDetailActivity.class);
                            // The cast picks the Serializable overload of putExtra, so the boxed
                            // Long id from the map is stored as it is.
                            intent.putExtra("task_id", (Serializable) markermap.get(marker));
                            startActivity(intent);
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home (up) button closes the activity; every other item goes to the superclass.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
