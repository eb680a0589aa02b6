/*
 * Responds to any broadcast it is registered for by asking the application instance to start
 * offline tracking, without reading the intent's action or extras.
 */
package ru.cyvino.geolocation.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.cyvino.FORAppApplication;

public class GpsTrackerBootReceiver extends BroadcastReceiver {
    private static final String TAG = "GpsTrackerBootReceiver";

	public GpsTrackerBootReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		FORAppApplication.getInstance().launchOfflineTracking();
	}
}
