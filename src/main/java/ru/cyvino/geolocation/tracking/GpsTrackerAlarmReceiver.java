/*
 * A wakeful broadcast receiver whose onReceive takes no action on the context or intent it is
 * given.
 */
package ru.cyvino.geolocation.tracking;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class GpsTrackerAlarmReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = "GpsTrackerAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
