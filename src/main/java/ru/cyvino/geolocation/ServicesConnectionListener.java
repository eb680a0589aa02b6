/*
 * Notifies a listener that a services connection was established.
 */
package ru.cyvino.geolocation;

public interface ServicesConnectionListener {

	void onConnected();

}
