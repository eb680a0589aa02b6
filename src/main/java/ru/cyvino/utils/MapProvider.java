/*
 * Reads the user's chosen map provider from preferences, and computes straight-line distances in
 * meters between coordinates with the platform Location class.
 */
package ru.cyvino.utils;

import android.content.Context;
import android.location.Location;

import ru.cyvino.geolocation.GeoPoint;

public class MapProvider {
    public static final String YANDEX_API_KEY = "YOUR_YANDEX_API_KEY";
    public static final String YANDEX_GEOCODER_KEY = "YOUR_YANDEX_GEOCODER_KEY";

    public static String getMapProvider(Context context) {
        // Mode 0 is private; "yandex" is returned when no choice is stored.
        String mapProvider = context.getSharedPreferences("lastuserprefs", 0)
                .getString("map_preference", "yandex");
        return mapProvider;
    }

    // distance in meters
    public static float distance(double lat1, double lng1, double lat2, double lng2) {
        Location loc1 = new Location("point A");
        loc1.setLatitude(lat1);
        loc1.setLongitude(lng1);

        Location loc2 = new Location("point B");
        loc2.setLatitude(lat2);
        loc2.setLongitude(lng2);

        return loc1.distanceTo(loc2);
    }

    /**
     * Gives the same result as the coordinate overload, using each GeoPoint's latitude and
     * longitude.
     */
    public static float distance(GeoPoint p1, GeoPoint p2) {
        return distance(p1.getLat(), p1.getLon(), p2.getLat(), p2.getLon());
    }
}
