/*
 * Shows a non-interactive task map at street-level zoom. Tapping it opens the full map activity
 * for the same task. Loading, centering and drawing come from the parent fragment.
 */
package ru.cyvino.widget.map;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yandex.mapkit.mapview.MapView;

import ru.cyvino.activity.map.YandexMapActivity;

public class StaticYandexMapFragment extends YandexMapFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView, because the parent's update() centers the camera with
        // zoomLevel there.
        zoomLevel = 16;
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        ((MapView) mapView).setNoninteractive(true);

        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), YandexMapActivity.class);
                intent.putExtra("task_id", taskId);
                getActivity().startActivity(intent);
            }
        });

        return mapView;
    }

    @Override
    protected void drawMyMarker(Location lastLocation) {

    }
}
