package ru.cyvino;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import ru.cyvino.utils.MALogger;

/**
 * The push entry: GCMBroadcastReceiver hands each message here, and GCMMessageHandler acts on its
 * extras. Registration results move PushController's state.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super(PushController.SENDER_ID);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Intent handler = new Intent(context, GCMMessageHandler.class);
        handler.putExtras(intent);
        context.startService(handler);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        PushController.getInstance(context).setState(PushController.STATE.REGISTERED_GCM);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        PushController.getInstance(context).setState(PushController.STATE.UNREGISTERED_GCM);
    }

    @Override
    protected void onError(Context context, String errorId) {
        MALogger.ef("GCM error: " + errorId);
    }
}
