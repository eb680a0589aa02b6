package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult, written from the app's callers.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
