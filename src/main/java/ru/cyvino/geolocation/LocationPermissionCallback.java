/*
 * Notifies a listener that location permission was granted.
 */
package ru.cyvino.geolocation;

public interface LocationPermissionCallback {

	void onPermissionGranted();

}
