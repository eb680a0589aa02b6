/*
 * Shows a Yandex MapKit map for one task, whose id comes from the fragment arguments. After the
 * view is inflated, update reloads the task and centers the camera. The center covers the task's
 * point or sector vertices, plus the last known device location when needCenterUserLocation
 * allows. It then draws a placemark for a single point, or passes the sector vertices to
 * drawPolygon. Subclasses may change zoomLevel before the view is built and override the empty
 * drawing hooks. onStart and onStop are forwarded to both the map view and the MapKit singleton.
 */
package ru.cyvino.widget.map;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.yandex.mapkit.MapKit;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.cyvino.R;
import ru.cyvino.database.model.Task;
import ru.cyvino.geolocation.GeoPoint;
import ru.cyvino.geolocation.SingleLocationService;

public class YandexMapFragment extends Fragment {
	
	/**
	 * Argument keys read in onCreate.
	 */
	public final static String TASK_ID = "taskId";
	public final static String SHOW_ZOOM = "SHOW_ZOOM";
	
	/**
	 * Defaults to 0 when the argument is absent.
	 */
	protected long taskId;
	private MapView mapView;
	private Task task;
	private boolean showZoom;
	/**
	 * Latitude and longitude spans of the centered points, each multiplied by 1.5 in
	 * setCenter(List).
	 */
	private double zoomX;
	private double zoomY;
	
    /**
     * Passed as the camera zoom in setCenter(List), so it must be set before onCreateView runs
     * update().
     */
    public int zoomLevel = 8;

    /**
     * When false, the device location is left out of the centering points.
     */
    public boolean needCenterUserLocation = true;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments to be set; getArguments() returning null would throw here.
		taskId = getArguments().getLong(TASK_ID, 0);
		showZoom = getArguments().getBoolean(SHOW_ZOOM, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // MapKit is initialized before the MapView is inflated from the layout.
        MapKitFactory.initialize(getContext());
        mapView = (MapView) inflater.inflate(R.layout.mapview_yandex, container, false);

		MapKit mf = MapKitFactory.getInstance();

        // Shows the device position on the map through MapKit's own user-location layer.
        mf.createUserLocationLayer(mapView.getMapWindow()).setVisible(true);

        update();
		return mapView;
	}

    @Override
	public void onStop() {
		// The map view stops before the MapKit singleton, the reverse of the order in onStart.
		mapView.onStop();
        MapKitFactory.getInstance().onStop();
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		MapKitFactory.getInstance().onStart();
		mapView.onStart();
	}
	
	protected void update () {
        // Task may be null; centering then uses only the device location, and draw skips the task
        // shapes.
        task = Task.loadById(getActivity(), taskId);
        clearOverlays();
        setCenter();
        draw();
	}

    public void clearOverlays() {
    }

    public void drawMarker(double lat, double lon, int idImage, long itemId) {
        // Each call adds a new object collection holding one placemark with the given drawable
        // resource as its icon.
        mapView.getMap().getMapObjects().addCollection().addPlacemark(new Point(lat, lon))
                .setIcon(ImageProvider.fromResource(getContext(), idImage));
    }

    protected void drawMyMarker(Location location) {
    }

    public void setCenter() {
        // With no last location, only the task points are used for centering.
        setCenter(SingleLocationService.getLastLocation(getActivity()));
    }

    public void setCenter(Location location) {
        List<GeoPoint> points = getTaskGeoPoints();
        if (location != null && needCenterUserLocation) { // если текущая позиция есть
            points.add(new GeoPoint(location.getLatitude(), location.getLongitude())); // добавить её к координатам задания
        }
        setCenter(points); // а теперь поставить центр карты посередине всех точек
    }

    /**
     * A geo object takes priority over a sector; each polygon entry is read as latitude at index 0
     * and longitude at index 1.
     */
    protected List<GeoPoint> getTaskGeoPoints() {
        List<GeoPoint> list = new ArrayList<>();

        if (task == null) {
            return list;
        }

        if (task.getGeoObject() != null) {
            list.add(new GeoPoint(task.getGeoObject().getLtd(), task.getGeoObject().getLgt()));
        } else if (task.getGeoSector() != null) {
            for (double[] point : task.getGeoSector().getPolygon()) {
                list.add(new GeoPoint(point[0], point[1]));
            }
        }
        return list;
    }

    private void draw() {
        drawMyMarker(SingleLocationService.getLastLocation(getActivity()));

        if (task == null) {
            return;
        }

        if (task.getGeoObject() != null) {
            drawMarker(task.getGeoObject().getLtd(), task.getGeoObject().getLgt(), R.drawable.map_ballon, task.getId());
        } else if (task.getGeoSector() != null) {
            List<GeoPoint> gpList = new ArrayList<>();
            for (double[] point : task.getGeoSector().getPolygon()) {
                gpList.add(new GeoPoint(point[0], point[1]));
            }
            drawPolygon(gpList);
        }
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the map view from its parent, so a later onCreateView can attach the view it
		// inflates.
		if (mapView != null) {
			ViewGroup parentViewGroup = (ViewGroup) mapView.getParent();

			if (parentViewGroup != null) {
				parentViewGroup.removeAllViews();
			}
		}
	}

    public void drawPolygon(List<GeoPoint> gpList) {
    }

    protected void setCenter(List<GeoPoint> gp) {
        // With no points, the camera is left where it was.
        if (gp == null || gp.isEmpty()) {
            return;
        }

        List<Double> lats = new ArrayList<>();
        List<Double> lons = new ArrayList<>();

        for (GeoPoint g:gp) {
            lats.add(g.getLat());
            lons.add(g.getLon());
        }

        double maxLat = Collections.max(lats);
        double minLat = Collections.min(lats);
        double maxLon = Collections.max(lons);
        double minLon = Collections.min(lons);

        // Example: points (55.0, 37.0) and (56.0, 38.0) give zoomX = zoomY = 1.5 and a camera
        // target of (55.5, 37.5).
        zoomX = (maxLat - minLat) * 1.5;
        zoomY = (maxLon - minLon) * 1.5;

        // Target is the midpoint of the bounding box, with azimuth and tilt both 0.
        CameraPosition cameraPosition = new CameraPosition(new Point((maxLat + minLat) / 2, (maxLon + minLon) / 2), zoomLevel, 0, 0);
        mapView.getMap().move(cameraPosition);
    }
}
