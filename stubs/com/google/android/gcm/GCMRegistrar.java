package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for GCM's GCMRegistrar, written from the app's callers. There is no push server here:
 * the registration id is made on this install and kept in its preferences, and it reaches the
 * app's GCM intent service in a REGISTRATION intent, as a registration with GCM would.
 */
public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REGISTRATION_ID = "registration_id";

    private GCMRegistrar() {
    }

    /**
     * The id this install is registered under, or "" when it is not registered.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REGISTRATION_ID, "");
    }

    /**
     * Keeps the install's id (made on the first registration) and hands it to the app's
     * onRegistered.
     */
    public static void register(Context context, String... senderIds) {
        String registrationId = getRegistrationId(context);
        if (registrationId.isEmpty()) {
            registrationId = UUID.randomUUID().toString();
            preferences(context).edit().putString(PROPERTY_REGISTRATION_ID, registrationId).commit();
        }
        GCMBroadcastReceiver.startIntentService(context,
                new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    /**
     * Drops the id and hands the dropped one to the app's onUnregistered.
     */
    public static void unregister(Context context) {
        String registrationId = getRegistrationId(context);
        preferences(context).edit().remove(PROPERTY_REGISTRATION_ID).commit();
        GCMBroadcastReceiver.startIntentService(context,
                new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, registrationId));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
