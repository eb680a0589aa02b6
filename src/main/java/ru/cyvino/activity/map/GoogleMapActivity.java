/*
 * Shows one task's location full-screen on a Google map. onCreate loads the task whose id arrives
 * in the "task_id" intent extra and turns its point or sector polygon into the shared coordinates
 * list. It then attaches a GoogleMapFragment with this activity as its listener. When the map is
 * ready, the fragment calls onMapCreated, which reads the same list to draw either a single marker
 * or a filled polygon. The list must be filled before the fragment is created, because the
 * fragment also takes its starting camera from it.
 */
package ru.cyvino.activity.map;

import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

import ru.cyvino.R;
import ru.cyvino.activity.BaseMAActivity;
import ru.cyvino.database.model.Task;
import ru.cyvino.geolocation.GeoPoint;
import ru.cyvino.geolocation.SingleLocationService;

public class GoogleMapActivity extends BaseMAActivity implements GoogleMapListener {

    /**
     * Filled once in onCreate. One entry means a point object, more than one means a sector
     * polygon, and an empty list leaves the map without overlays.
     */
    private List<GeoPoint> coordinates;
    private Task task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_map_fullscreen);

        coordinates = new ArrayList<>();

        // A missing extra falls back to id 0. If no task loads, the activity closes and no map is
        // built.
        task = Task.loadById(this, getIntent().getLongExtra("task_id", 0));
        if (task == null) {
            finish();
        } else {
            // A geo object takes precedence over a sector. Each polygon pair is read as latitude
            // first, then longitude.
            if (task.getGeoObject() != null) {
                coordinates.add(new GeoPoint(task.getGeoObject().getLtd(), task.getGeoObject().getLgt()));
            } else if (task.getGeoSector() != null) {
                for (double[] pair : task.getGeoSector().getPolygon()) {
                    coordinates.add(new GeoPoint(pair[0], pair[1]));
                }

            }
            // The fragment centres its first camera on the first coordinate, so this call has to
            // come after the list is filled.
            GoogleMapFragment googleMapFragment = GoogleMapFragment.getNewInstance(coordinates);

            googleMapFragment.setListener(this);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.google_map_layout, googleMapFragment);
            fragmentTransaction.commit();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.exit));
            }
        }

    }


    @Override
    public void onMapCreated(final GoogleMap googleMap) {
        // Last known device location, used only to widen the camera bounds around a polygon.
        final Location myLoc = SingleLocationService.getLastLocation(this);

        googleMap.setMyLocationEnabled(true);

        // A single point gets a marker; two or more become the vertices of one polygon, in list
        // order.
        if (coordinates.size() == 1) {
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(coordinates.get(0).getLat(), coordinates.get(0).getLon())));
        } else if (coordinates.size() > 1) {
            com.google.android.gms.maps.model.LatLng[] polygon = new com.google.android.gms.maps.model.LatLng[coordinates.size()];
            for (int i = 0; i < coordinates.size(); i++) {
                polygon[i] = new com.google.android.gms.maps.model.LatLng(coordinates.get(i).getLat(), coordinates.get(i).getLon());
            }
            PolygonOptions rectOptions = new PolygonOptions()
                    .add(polygon)
                    .fillColor(getResources().getColor(R.color.sector_color));
            googleMap.addPolygon(rectOptions).setStrokeWidth(2);
            // Fitting bounds waits until the map has loaded, because newLatLngBounds needs the
            // map's size. The bounds cover every vertex plus the device location so both stay
            // visible, with 10 pixels of padding.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (GeoPoint gpt : coordinates) {
                        builder.include(new LatLng(gpt.getLat(), gpt.getLon()));
                    }
                    builder.include(new com.google.android.gms.maps.model.LatLng(myLoc.getLatitude(), myLoc.getLongitude()));
                    LatLngBounds bounds = builder.build();
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 10);
                    googleMap.moveCamera(cu);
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
