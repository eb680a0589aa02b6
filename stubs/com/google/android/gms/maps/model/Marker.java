package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for Google Maps' Marker, written from the app's callers. The map stand-in shows each
 * marker as a line in its marker layer: the icon, the title and the snippet; a tap on that line
 * is the tap on the marker's info window.
 */
public final class Marker {

    private final ViewGroup layer;
    private final TextView view;

    public Marker(MarkerOptions options, ViewGroup layer, View.OnClickListener onInfoWindowClick) {
        this.layer = layer;
        view = new TextView(layer.getContext());
        if (options.title != null) {
            view.setText(options.snippet != null ? options.title + "\n" + options.snippet : options.title);
        }
        if (options.icon != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(options.icon.resourceId, 0, 0, 0);
        }
        view.setTag(this);
        view.setOnClickListener(onInfoWindowClick);
        layer.addView(view);
    }

    public void remove() {
        layer.removeView(view);
    }
}
