/*
 * Base class for the map fragments. It holds an optional Task loaded by id through setTask and
 * converts it into GeoPoints on request.
 */
package ru.cyvino.activity.map;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.List;

import ru.cyvino.database.model.Task;
import ru.cyvino.geolocation.GeoPoint;

public abstract class MySupportGoogleMapFragment extends SupportMapFragment {

    Task task;

    /**
     * Builds a new list on each call. It is empty when no task is set, holds one point for a geo
     * object, otherwise holds one point per sector polygon pair (latitude, longitude), and is
     * empty when the task has neither.
     */
    protected List<GeoPoint> getTaskGeoPoints() {
        List<GeoPoint> coordinates = new ArrayList<>();
        if (task == null) {
            return coordinates;
        }
        if (task.getGeoObject() != null) {
            coordinates.add(new GeoPoint(task.getGeoObject().getLtd(), task.getGeoObject().getLgt()));
        } else if (task.getGeoSector() != null) {
            for (double[] pair : task.getGeoSector().getPolygon()) {
                coordinates.add(new GeoPoint(pair[0], pair[1]));
            }

        }

        return coordinates;
    }

    public void setCenter(Location myLoc) {
        getTaskGeoPoints();
    }

    public void setTask(Context context, long taskId) {
        task = Task.loadById(context, taskId);
    }
}
