/*
 * Shows a geo task's target on a Yandex or Google map and checks the device's location against it.
 * On each resume the fragment registers a local receiver for "location_event" and calls init,
 * which reloads the task by id, swaps a map fragment into map_wrapper and, for geo tasks, fills
 * the help text and feeds in the last known location. Each fix goes through updatePosition and is
 * then checked against radius, both for accuracy and for distance. When the fix is close enough
 * the receiver unregisters; otherwise a one-time dialog appears. showingDialog keeps the two
 * dialogs from being open at the same time.
 */
package ru.cyvino.project.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

import ru.cyvino.R;
import ru.cyvino.activity.map.GoogleMapFragment;
import ru.cyvino.activity.map.GoogleMapListener;
import ru.cyvino.database.model.Task;
import ru.cyvino.geolocation.GeoPoint;
import ru.cyvino.geolocation.SingleLocationService;
import ru.cyvino.project.TaskFlowActivity;
import ru.cyvino.utils.AddressFormatter;
import ru.cyvino.utils.MapProvider;
import ru.cyvino.widget.map.YandexMapFragment;

/**
 * Implements GoogleMapListener so the Google map fragment created in init can call back into
 * onMapCreated.
 */
public class ReachPlaceFragment extends Fragment implements GoogleMapListener {

    /**
     * Latest fix accepted by updatePosition; it stays null until a non-null location arrives while
     * task is set, and getDistance and the camera fitting both read it.
     */
    private Location myLocation;
    private long taskId;
    private GoogleMapFragment googleMapFragment;
    private YandexMapFragment mapFragment;
    private long reportId;
    /**
     * Used as two limits: the fix's accuracy in meters must not exceed it, and neither may
     * MapProvider.distance to the target.
     */
    private int radius;

    private Task task;
    private TextView reachplaceHelp;

    private Marker googleLocationMarker;
    private GoogleMap googleMap;

    /**
     * One-shot flags that are set when a dialog is first shown and are not reset in this class, so
     * each dialog appears at most once per fragment instance; showingDialog, by contrast, is
     * cleared by the dialog's close button.
     */
    private boolean shownNotInPlaceDialog;
    private boolean showingDialog;

    /**
     * Filled only on the Google branch of init and read later in onMapLoaded, so onMapLoaded
     * depends on init having run first.
     */
    private List<GeoPoint> coordinates;
    private boolean shownBadAccuracyMessage;

    /**
     * Sets the fields directly rather than through arguments; onSaveInstanceState and
     * onActivityCreated carry them across recreation.
     */
    public static ReachPlaceFragment newInstance(long reportId, long taskId, int radius) {
        ReachPlaceFragment result = new ReachPlaceFragment();
        result.reportId = reportId;
        result.taskId = taskId;
        result.radius = radius;
        return result;
    }


    public void setTaskId(long task_id) {
        this.taskId = task_id;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    /**
     * The host activity must implement this, because updatePosition casts getActivity() to it and
     * a different host would throw ClassCastException.
     */
    public interface PositionListener {
        void onPositionUpdated();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.reachplace, null);
        reachplaceHelp = (TextView) root.findViewById(R.id.reachplace_help);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // With no saved state the values set by newInstance stay in place.
        if (savedState != null) {
            reportId = savedState.getLong("reportId");
            taskId = savedState.getLong("taskId");
            radius = savedState.getInt("radius");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("reportId", reportId);
        outState.putLong("taskId", taskId);
        outState.putInt("radius", radius);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onMapCreated(final GoogleMap map) {
        // Waits for the map to finish loading, because newLatLngBounds with padding needs a
        // laid-out map.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {
                googleMap = map;
                googleMap.setMyLocationEnabled(true);
                updateGoogleLocation();
                // One point gets a marker and several points get a filled polygon; an empty list
                // draws nothing.
                if (coordinates.size() == 1) {

                    map.addMarker(new MarkerOptions()
                            .position(new LatLng(coordinates.get(0).getLat(), coordinates.get(0).getLon())));
                } else if (coordinates.size() > 1) {
                    LatLng[] coords = new LatLng[coordinates.size()];
                    for (int i = 0; i < coordinates.size(); i++) {
                        coords[i] = new LatLng(coordinates.get(i).getLat(), coordinates.get(i).getLon());
                    }
                    map.addPolygon(new PolygonOptions().add(coords).fillColor(Color.BLUE));
                }
                // Fit the camera to the user's position and the target points
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                if (myLocation != null) {
                    builder.include(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                }
                for (GeoPoint location : coordinates) {
                    builder.include(new LatLng(location.getLat(), location.getLon()));
                }
                // LatLngBounds.Builder.build throws when nothing was included, so the camera stays
                // put when there is neither a fix nor a target point.
                if (myLocation == null && coordinates.isEmpty()) {
                    return;
                }
                // 100 pixels of padding keep the outermost points away from the map edges.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                map.moveCamera(cu);
            }
        });
    }

    /**
     * Takes the address from the geo object when there is one, and otherwise from the sector. It
     * then pushes the last known location, which updatePosition ignores if it is null.
     */
    private void update(Task task) {
        this.task = task;
        if (task.getGeoObject() != null) {
            reachplaceHelp.setText(String.format(getString(R.string.reachplace_help_text),
                    AddressFormatter.format(task.getGeoObject())));
        } else if (task.getGeoSector() != null) {
            reachplaceHelp.setText(String.format(getString(R.string.reachplace_help_text),
                    AddressFormatter.format(task.getGeoSector())));
        }

        updatePosition(SingleLocationService.getLastLocation(getActivity()));
    }

    /**
     * Measures from the current fix to the object's coordinates, or to the sector's when there is
     * no object. Float.MAX_VALUE, returned when the fix, the task or the geo flag is missing, can
     * never pass the radius check in the receiver.
     */
    public float getDistance() {
        if (myLocation != null && task != null && task.isGeo()) {
            double lat = 0, lon = 0;
            if (task.getGeoObject() != null) {
                lat = task.getGeoObject().getLtd();
                lon = task.getGeoObject().getLgt();
            } else if (task.getGeoSector() != null) {
                lat = task.getGeoSector().getLtd();
                lon = task.getGeoSector().getLgt();
            }
            return MapProvider.distance(myLocation.getLatitude(), myLocation.getLongitude(), lat, lon);
        } else {
            return Float.MAX_VALUE;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause pairs the receiver with the visible
        // lifetime.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationUpdated,
                new IntentFilter("location_event"));

        // Runs on every resume, so the map fragment is replaced and the task reloaded each time
        // the fragment returns to the foreground.
        init();
    }

    public void init() {
        // The provider string "yandex" selects the Yandex map, which gets the task id as an
        // argument; any other value uses the Google map.
        if (MapProvider.getMapProvider(getActivity()).equals("yandex")) {
            Bundle args = new Bundle();
            args.putLong("taskId", taskId);
            mapFragment = new YandexMapFragment();
            mapFragment.setArguments(args);
            mapFragment.needCenterUserLocation = false;
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.map_wrapper, mapFragment);
            transaction.commit();

            // A non-geo task returns before update, so the task field stays unset unless setTask
            // supplied one, and updatePosition then ignores every fix.
            Task task = Task.loadById(getActivity(), taskId);
            if (!task.isGeo()) {
                return;
            }
            update(task);
        } else {
            Task task = Task.loadById(getActivity(), taskId);

            // A geo object gives one point; a sector gives one point per polygon vertex, read as
            // [lat, lon].
            coordinates = new ArrayList<>();
            if (task.getGeoObject() != null) {
                coordinates.add(new GeoPoint(task.getGeoObject().getLtd(), task.getGeoObject().getLgt()));
            } else if (task.getGeoSector() != null) {
                for (double[] coord : task.getGeoSector().getPolygon()) {
                    coordinates.add(new GeoPoint(coord[0], coord[1]));
                }
            }

            // The same list goes to the map fragment and stays in the coordinates field for
            // onMapLoaded.
            googleMapFragment = GoogleMapFragment.getNewInstance(coordinates);
            googleMapFragment.setListener(this);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.map_wrapper, googleMapFragment);
            transaction.commit();

            if (!task.isGeo()) {
                return;
            }

            update(task);
        }
    }

    public void showNotInPlaceDialog() {
        // Does nothing while detached or while any dialog from this fragment is still open.
        if (getActivity() != null && !showingDialog) {
            showingDialog = true;
            shownNotInPlaceDialog = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog cannot be cancelled, so only the close button clears showingDialog;
            // dismissing it any other way would leave further dialogs blocked.
            builder.setTitle(getString(R.string.wrong_place_title))
                    .setMessage(getString(R.string.wrong_place_message)).setCancelable(false)
                    .setNegativeButton(getString(R.string.close_button),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    showingDialog = false;
                                }
                            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void showBadAccuracyMessage(float accuracy, int maxAccuracy) {
        if (getActivity() != null && !showingDialog) {
            showingDialog = true;
            shownBadAccuracyMessage = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The message gets the limit first and the measured accuracy second, both as strings,
            // so radius 50 and accuracy 70 become "50" and "70.0".
            builder.setTitle(getString(R.string.bad_accuracy_title))
                    .setMessage(String.format(getString(R.string.bad_accuracy_message), maxAccuracy + "", "" + accuracy))
                    .setNegativeButton(getString(R.string.close_button),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    showingDialog = false;
                                }
                            }).setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationUpdated);
    }

    public Integer getAccuracy() {
        return 0;
    }


    /**
     * Ignores a null location and does nothing until a task has been set; otherwise it stores the
     * fix and notifies the host activity.
     */
    protected void updatePosition(Location location) {
        if (location != null && task != null) {
            myLocation = location;
            if (googleMap != null) {
                updateGoogleLocation();
            }
            if (getActivity() != null) {
                ((PositionListener) getActivity()).onPositionUpdated();
            }
        }
    }


    private void displayWarning(boolean show) {
        getActivity().findViewById(R.id.reachplace_warning).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private boolean initiated = false;
    /**
     * Checks accuracy before distance. For example, with radius 50, a fix with accuracy 30 that is
     * 40 away counts as reached; the same fix 80 away brings up the not-in-place dialog; and a fix
     * with accuracy 70 brings up the bad-accuracy dialog.
     */
    private BroadcastReceiver locationUpdated = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updatePosition(SingleLocationService.getLocationFromIntent(intent));
            // If the intent carried no location and nothing was stored earlier, there is nothing
            // to compare.
            if (myLocation == null) {
                return;
            }
            if (myLocation.getAccuracy() <= radius) {
                if (getDistance() <= radius) {
                    // Target reached: stop listening for location updates
                    if (getActivity() != null && getActivity() instanceof TaskFlowActivity) {
                        // Unregisters only when hosted by TaskFlowActivity, and onResume registers
                        // the receiver again on the next resume.
                        LocalBroadcastManager.getInstance(getActivity())
                                .unregisterReceiver(locationUpdated);
                    }
                } else if (!shownNotInPlaceDialog) {
                    showNotInPlaceDialog();
                }
            } else if (!shownBadAccuracyMessage) {
                showBadAccuracyMessage(myLocation.getAccuracy(), radius);
            }
        }
    };
    public void updateGoogleLocation() {

    }
}
