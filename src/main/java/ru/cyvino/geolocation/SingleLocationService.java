package ru.cyvino.geolocation;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.FORAppApplication;
import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.model.TrackingObject;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;

/**
 * Location updates for the whole app. The "status" extra sets the mode: "online" (the app is on
 * screen) requests updates at the user's tracking interval and distance; "offline" tracks, when
 * the profile enables tracking, at the hot or medium rate depending on how long ago the app was
 * last opened, and stops after the medium time; "update_frequent" asks for updates every second
 * until "" returns to the mode before; no status takes the mode from
 * FORAppApplication.appIsInForeground. Each location is broadcast locally as "location_event" and
 * handed to geoTagListener; with tracking enabled it is also stored as a tracking point, and the
 * points are uploaded every FORAppApplication.TRACKING_RATE.
 */
public class SingleLocationService extends Service implements LocationListener {

    public static LocationListener geoTagListener;

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final long FREQUENT_INTERVAL = 1000;
    /**
     * How long the main screen may stay paused before the app counts as in the background.
     */
    private static final long BACKGROUND_DELAY = 60000;

    private static Location lastLocation;
    private static boolean permissionRequested;
    private static Handler timerHandler;
    private static final Runnable backgroundTimer = new Runnable() {
        @Override
        public void run() {
            FORAppApplication.appIsInForeground = false;
            FORAppApplication.getInstance().launchOfflineTracking();
        }
    };

    private LocationManager locationManager;
    private Handler uploadHandler;
    private boolean online = true;
    private boolean frequent;
    private long lastPointTime;

    private final Runnable upload = new Runnable() {
        @Override
        public void run() {
            uploadTrackingData();
            // The offline rate depends on the time since the app was last opened.
            if (!online && !frequent) {
                requestUpdates();
            }
            uploadHandler.postDelayed(this, FORAppApplication.TRACKING_RATE);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        uploadHandler = new Handler(Looper.getMainLooper());
        uploadHandler.postDelayed(upload, FORAppApplication.TRACKING_RATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String status = intent != null ? intent.getStringExtra("status") : null;
        if ("update_frequent".equals(status)) {
            frequent = true;
        } else if ("".equals(status)) {
            frequent = false;
        } else if (status == null) {
            online = FORAppApplication.appIsInForeground;
        } else {
            online = !"offline".equals(status);
        }
        requestUpdates();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        uploadHandler.removeCallbacks(upload);
        super.onDestroy();
    }

    private void requestUpdates() {
        locationManager.removeUpdates(this);
        long[] tracking = getTrackingParams();
        if (!frequent && tracking == null) {
            stopSelf();
            return;
        }
        if (!hasLocationPermission(this)) {
            return;
        }
        long interval = frequent ? FREQUENT_INTERVAL : tracking[0];
        float distance = frequent ? 0 : tracking[1];
        List<String> providers = locationManager.getAllProviders();
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                locationManager.requestLocationUpdates(provider, interval, distance, this);
            }
        }
    }

    /**
     * Interval (ms) and distance (m) of the current mode, or null when offline tracking is off.
     */
    private long[] getTrackingParams() {
        User user = User.getInstance();
        if (online) {
            return new long[] {user.getTrackingInterval(this), user.getTrackingMinDistance(this)};
        }
        if (!user.getDoTrackUser(this)) {
            return null;
        }
        long away = System.currentTimeMillis()
                - getSharedPreferences("lastuserprefs", MODE_PRIVATE).getLong("lastlogin", 0);
        if (away < user.getHotTrackingTime(this)) {
            return new long[] {user.getHotTrackingInterval(this), user.getHotTrackingMinDistance(this)};
        }
        if (away < user.getMediumTrackingTime(this)) {
            return new long[] {user.getMediumTrackingInterval(this), user.getMediumTrackingMinDistance(this)};
        }
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;

        long[] tracking = getTrackingParams();
        long now = System.currentTimeMillis();
        // Frequent updates are stored no more often than the mode's own interval.
        if (tracking != null && User.getInstance().getDoTrackUser(this) && now - lastPointTime >= tracking[0]) {
            lastPointTime = now;
            TrackingObject point = new TrackingObject(this);
            point.setLtd(location.getLatitude());
            point.setLgt(location.getLongitude());
            point.setAccuracy(location.getAccuracy());
            point.setAppState(online ? "online" : "offline");
            point.setCreatedAt(now / 1000);
            point.saveToDB();
        }

        Intent intent = new Intent("location_event");
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (geoTagListener != null) {
            geoTagListener.onLocationChanged(location);
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {}

    public void onProviderEnabled(String provider) {}

    public void onProviderDisabled(String provider) {}

    private void uploadTrackingData() {
        List<TrackingObject> points = DatabaseUtils.getTrackingData(this);
        if (points.isEmpty() || MAStringUtils.isEmpty(User.getInstance().getUserToken(this))) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (TrackingObject point : points) {
                JSONObject item = new JSONObject();
                item.put("ltd", point.getLtd());
                item.put("lgt", point.getLgt());
                item.put("accuracy", point.getAccuracy());
                item.put("app_state", point.getAppState());
                item.put("created_at", point.getCreatedAt());
                array.put(item);
            }
            JSONObject data = new JSONObject();
            data.put("points", array);
            final Context context = getApplicationContext();
            AndroidAPIManager.getInstance(this).uploadTrackingData(data, new RequestCallBack() {
                @Override
                public void onApiRequestResult(AndroidApiVolleyResponse response) {
                    if (ResponseStatus.isSuccess(response.getCode())) {
                        DatabaseUtils.removeTrackingData(context);
                    }
                }
            });
        } catch (JSONException e) {
            MALogger.logException(e);
        }
    }

    /**
     * The service's last location, else the newest one that any provider knows; null when none is
     * known.
     */
    public static Location getLastLocation(Context context) {
        if (lastLocation != null) {
            return lastLocation;
        }
        return getLastOverallLocation(context, false);
    }

    /**
     * Like getLastLocation, and with no location known it starts the updates and tells the user
     * to turn location on; cancelling that dialog calls onCancelListener.
     */
    public static Location getLastLocation(final ComponentActivity activity, DialogInterface.OnCancelListener onCancelListener) {
        Location location = getLastLocation(activity);
        if (location == null) {
            checkAndGetLocationPermission(activity, new LocationPermissionCallback() {
                @Override
                public void onPermissionGranted() {
                }
            });
            activity.startService(new Intent(activity, SingleLocationService.class));
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.location_unknown_message)
                    .setPositiveButton(R.string.location_settings_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(onCancelListener)
                    .show();
        }
        return location;
    }

    /**
     * The newest location among this service's and the providers' last known ones (only the
     * enabled providers when enabledOnly); null when none is known.
     */
    public static Location getLastOverallLocation(Context context, boolean enabledOnly) {
        Location best = lastLocation;
        if (!hasLocationPermission(context)) {
            return best;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(enabledOnly)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public static Location getLocationFromIntent(Intent intent) {
        return intent.getParcelableExtra("location");
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calls back at once when location may be used, else asks the user, and once granted
     * restarts the updates and calls back. The user is asked once per run, so screens that ask
     * on every resume don't ask again after a refusal.
     */
    public static void checkAndGetLocationPermission(final ComponentActivity activity, final LocationPermissionCallback callback) {
        if (hasLocationPermission(activity)) {
            callback.onPermissionGranted();
            return;
        }
        if (permissionRequested) {
            return;
        }
        permissionRequested = true;
        final ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<String[]> request = activity.getActivityResultRegistry().register(
                "location_permission", new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        launcher[0].unregister();
                        if (hasLocationPermission(activity)) {
                            activity.startService(new Intent(activity, SingleLocationService.class));
                            callback.onPermissionGranted();
                        }
                    }
                });
        launcher[0] = request;
        request.launch(LOCATION_PERMISSIONS);
    }

    /**
     * Started when the main screen pauses: if it does not come back within BACKGROUND_DELAY, the
     * app counts as in the background and tracking goes offline.
     */
    public static void startTimer() {
        stopTimer(null);
        timerHandler = new Handler(Looper.getMainLooper());
        timerHandler.postDelayed(backgroundTimer, BACKGROUND_DELAY);
    }

    public static void stopTimer(Context context) {
        if (timerHandler != null) {
            timerHandler.removeCallbacks(backgroundTimer);
        }
    }
}
