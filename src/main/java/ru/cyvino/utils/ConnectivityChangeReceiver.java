/*
 * Broadcast receiver that, on any intent it gets, asks the application instance to refresh its
 * connection info; it skips the call while no instance exists.
 */
package ru.cyvino.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.cyvino.FORAppApplication;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    public ConnectivityChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(FORAppApplication.getInstance() != null)
                FORAppApplication.getInstance().setConnectionInfo();
    }
}
