/*
 * Shows all geo tasks on a Yandex MapKit map. onCreate initialises MapKit, inflates the layout,
 * adds two object collections to the map and loads the tasks. It also registers a camera listener,
 * so every camera change rebuilds the placemarks. Each onResume posts a centring step that moves
 * the camera to the midpoint of all task coordinates at zoom 4 and redraws. A redraw maps task ids
 * to points, wraps each point in its own GeoCluster and places one placemark per single-point
 * cluster. Tapping a placemark opens that task's detail screen. onStart and onStop pass lifecycle
 * events to MapKit and the map view.
 */
package ru.cyvino.activity.map;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.image.ResourceImageProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.cyvino.R;
import ru.cyvino.activity.BaseMAActivity;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.database.model.Task;
import ru.cyvino.geolocation.GeoPoint;
import ru.cyvino.utils.DatabaseUtils;

public class TaskYandexMapActivity extends BaseMAActivity {

    /**
     * Cluster radius in density-independent pixels, converted to screen pixels in getClusterList.
     */
    private static final int CLUSTER_DISTANCE_IN_DP = 30;

    private boolean inflating;
    /**
     * Loaded once in onCreate. Every redraw reads it, and draw uses it to find a task by id.
     */
    private List<Task> geoTasks = new ArrayList<>();

    private MapView map;
    /**
     * Holds the task placemarks. Both collections are emptied at the start of each draw, so
     * markers do not pile up across redraws.
     */
    private MapObjectCollection taskOverlay;
    private MapObjectCollection clusterOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MapKit is initialised before setContentView, because the layout inflates the MapView.
        MapKitFactory.initialize(this);
        setContentView(R.layout.tasks_map);


        map = (MapView) findViewById(R.id.map);
        taskOverlay = map.getMap().getMapObjects().addCollection();
        clusterOverlay = map.getMap().getMapObjects().addCollection();

        // Fires on every camera movement, including the programmatic move in show, so placemarks
        // are rebuilt again and again while the user pans or zooms.
        map.getMap().addCameraListener(new CameraListener() {

            @Override
            public void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean b) {

                redraw();
            }
        });
        // Returning false leaves every touch to the MapView, so its own gestures keep working.
        map.setOnTouchListener(new View.OnTouchListener() {
            // Constant value: maximum time of single click
            private static final int MAX_CLICK_DURATION = 200;
            private long startClickTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startClickTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        System.currentTimeMillis();

                }
                return false;
            }
        });

        geoTasks = DatabaseUtils.getAllGeoTasks(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg_drawable));
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.exit));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // MapKit and the view both receive onStart here; onStop stops them in the reverse order.
        MapKitFactory.getInstance().onStart();
        map.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume. The centring step is queued on the map view's UI thread rather than
        // run at once.
        postShow(geoTasks);
    }

    @Override
    protected void onStop() {
        map.onStop();
        MapKitFactory.getInstance().onStop();
        super.onStop();
    }

    private void postShow(List<Task> tasks) {
        // Only the points are kept; the task ids are dropped because centring needs just the
        // coordinates.
        final Collection<GeoPoint> src = getGeoPointMap(tasks).values();
        postShow(src);
    }

    private void postShow(final Collection<GeoPoint> src) {
        map.post(new Runnable() {
            @Override
            public void run() {
                show(src);
            }
        });
    }

    private void redraw() {
        draw(getClusterList(getGeoPointMap(geoTasks)));
    }

    /**
     * x collects latitudes and y collects longitudes. Despite their names, maxLon/minLon hold
     * latitudes and maxLat/minLat hold longitudes, so the first Point argument is the latitude
     * midpoint. Example: points (55, 37) and (57, 39) give a centre of (56, 38). An empty
     * collection leaves the camera where it is.
     */
    private void show(Collection<GeoPoint> geoPointMap) {

        ArrayList<Double> x = new ArrayList<>();
        ArrayList<Double> y = new ArrayList<>();

        for (GeoPoint geoPoint : geoPointMap) {
            x.add(geoPoint.getLat());
            y.add(geoPoint.getLon());
        }

        if (!x.isEmpty() && !y.isEmpty()) {

            double maxLon = Collections.max(x);
            double minLon = Collections.min(x);
            double maxLat = Collections.max(y);
            double minLat = Collections.min(y);
            double centerLon = (maxLon + minLon) / 2;
            double centerLat = (maxLat + minLat) / 2;

            // The camera moves to the midpoint at zoom 4 with azimuth 0 and tilt 0.
            map.getMap().move(new CameraPosition(new Point(centerLon, centerLat), 4, 0, 0));
            redraw();
        }
    }

    /**
     * Maps each task id to one point. A geo object wins over a sector, a sector contributes its
     * own ltd/lgt point, and tasks with neither are left out.
     */
    private java.util.Map<Long, GeoPoint> getGeoPointMap(List<Task> tasks) {
        java.util.Map<Long, GeoPoint> result = new HashMap<>();
        for (Task task : tasks) {
            if (task.getGeoObject() != null) {
                result.put(task.getId(), new GeoPoint(task.getGeoObject().getLtd(), task.getGeoObject().getLgt()));
            } else if (task.getGeoSector() != null) {
                result.put(task.getId(), new GeoPoint(task.getGeoSector().getLtd(), task.getGeoSector().getLgt()));
            }
        }
        return result;
    }

    /**
     * Every id becomes its own one-point cluster, so each task ends up with a separate placemark.
     */
    private List<GeoCluster> getClusterList(java.util.Map<Long, GeoPoint> src) {
        int clDistanceInPixels = (int) dpToPx(CLUSTER_DISTANCE_IN_DP);

        List<GeoCluster> result = new ArrayList<>();
        for (Long id : src.keySet()) {
            GeoPoint geoPoint = src.get(id);
            GeoCluster geoCluster = new GeoCluster();
            geoCluster.addPoint(id, geoPoint);
            result.add(geoCluster);
        }
        return result;
    }

    private double getPixelDistance(GeoPoint gp1, GeoPoint gp2) {
        return 10;
    }

    /**
     * Straight-line distance between two screen points; for example, (0, 0) and (3, 4) give 5.
     */
    private double getPixelDistance(ScreenPoint sp1, ScreenPoint sp2) {
        return Math.sqrt(Math.pow(sp1.getX() - sp2.getX(), 2) + Math.pow(sp1.getY() - sp2.getY(), 2));
    }

    /**
     * Only clusters holding exactly one point are drawn.
     */
    private void draw(List<GeoCluster> mapObjectsList) {
        taskOverlay.clear();
        clusterOverlay.clear();

        for (GeoCluster geoCluster : mapObjectsList) {
            if (geoCluster.getSize() == 1) {
                Set<Long> set = geoCluster.getPoints().keySet();
                long taskId = 0;

                Iterator<Long> it = set.iterator();

                if (it.hasNext()) {

                    // A one-point cluster has exactly one key, and that key is the task id the tap
                    // listener will open.
                    taskId = it.next();
                }

                getApplicationContext().getResources().getDrawable(R.drawable.pin_red);
                Task iTask = null;
                for (int i = 0; i < geoTasks.size(); i++) {
                    if (geoTasks.get(i).getId() == taskId) {
                        iTask = geoTasks.get(i);
                        break;
                    }
                }
                ResourceImageProvider.create("pin_red");

                // For a one-point cluster the centre is the point itself.
                final PlacemarkMapObject placemark = taskOverlay.addPlacemark(new Point(geoCluster.getCenter().getLat(), geoCluster.getCenter().getLon()));
                placemark.setIcon(ImageProvider.fromResource(this, R.drawable.map_ballon));
                // Copied into a final local so the anonymous tap listener can capture it.
                final long tempTaskId = taskId;
                placemark.addTapListener(new MapObjectTapListener() {
                    @Override
                    public boolean onMapObjectTap(MapObject mapObject, Point point) {
                        Intent intent;
                        intent = new Intent(getApplicationContext(), TaskDetailActivity.class);
                        intent.putExtra("task_id", tempTaskId);
                        startActivity(intent);
                        // Returning false reports the tap as not handled.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp is a value in dp (density independent pixels) unit. Which we need to convert into pixels
     *
     * @return float value to represent Pixels equivalent to dp according to device
     */
    public float dpToPx(int dp) {
        // Multiplies dp by the display density; for example, 30 dp at density 2.0 gives 60 px.
        Resources r = getResources();
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                r.getDisplayMetrics()
        );
        return px;
    }

    private class GeoCluster {
        /**
         * Keyed by task id, so adding the same id twice replaces the earlier point.
         */
        private java.util.Map<Long, GeoPoint> points = new HashMap<>();

        public GeoCluster() {
        }

        public java.util.Map<Long, GeoPoint> getPoints() {
            return points;
        }

        public void setPoints(java.util.Map<Long, GeoPoint> points) {
            this.points = points;
        }

        public void addPoint(long id, GeoPoint point) {
            this.points.put(id, point);
        }

        /**
         * Plain arithmetic mean of the latitudes and longitudes; for example, (10, 20) and (12,
         * 24) give (11, 22). An empty cluster returns (0, 0), because the division is skipped.
         */
        public GeoPoint getCenter() {
            double lat = 0;
            double lon = 0;
            for (GeoPoint point : points.values()) {
                lat += point.getLat();
                lon += point.getLon();
            }
            if (!points.isEmpty()) {
                lat /= points.size();
                lon /= points.size();
            }
            return new GeoPoint(lat, lon);
        }

        public int getSize() {
            return points.size();
        }
    }
}
