package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for GCM's GCMBroadcastReceiver, written from the app's callers: registered in the
 * manifest for com.google.android.c2dm.intent.RECEIVE and .REGISTRATION, it starts the app's GCM
 * intent service, &lt;app package&gt;.GCMIntentService, with the received action and extras.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startIntentService(context, intent);
    }

    static void startIntentService(Context context, Intent received) {
        Intent service = new Intent(received.getAction());
        if (received.getExtras() != null) {
            service.putExtras(received.getExtras());
        }
        service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        context.startService(service);
    }
}
