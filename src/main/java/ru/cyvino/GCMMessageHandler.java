package ru.cyvino;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import ru.cyvino.activity.MenuActivity;
import ru.cyvino.activity.PushActivity;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.helpdesk.TicketDetailActivity;
import ru.cyvino.helpdesk.TicketsFragment;

public class GCMMessageHandler extends Service {
    
    private Handler mHandler;
	
	/**
	 * Only responses of request type 5 raise a notification. Success opens the task using the id
	 * carried in multiPurposeObject, which must be a boxed Long. Failure opens the menu with the
	 * same message.
	 */
	private final RequestCallBack callback = new RequestCallBack() {
		@Override
		public void onApiRequestResult(AndroidApiVolleyResponse response) {
			if (ResponseStatus.isSuccess(response.getCode())) {
				if (response.getRequestType() == 5) {
					long taskId = (long) response.multiPurposeObject;
					String message = response.getMessage();
					Intent resultIntent = new Intent(getApplicationContext(), TaskDetailActivity.class);
					resultIntent.putExtra("task_id", taskId);
					createNotificationForIntent(message, resultIntent);
				}
			} else {
				if (response.getRequestType() == 5) {
					String message = response.getMessage();
					Intent resultIntent = new Intent(getApplicationContext(), MenuActivity.class);
					createNotificationForIntent(message, resultIntent);
				}
			}
		}
	};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (mHandler == null) {
            mHandler = new Handler(getMainLooper());
        }
    	// A missing or non-numeric entity_id or badge makes Long.valueOf or Integer.valueOf throw
    	// NumberFormatException.
    	Bundle data = intent.getExtras();
        String entityType = data.getString("entity_type");
        if ("Task".equals(entityType)) {
            Long entityId = Long.valueOf(data.getString("entity_id"));
            // An id of 0 skips the typed path and falls through to the generic push below.
            if (entityId != 0) {
            	String message = data.getString("message");
            	updateTask(entityId, message);
        		return START_STICKY_COMPATIBILITY;
            }
        } else if ("Report".equals(entityType)) {
            Long taskId = Long.valueOf(data.getString("entity_id"));
            if (taskId != 0) {
            	String message = data.getString("message");
                updateReport(taskId, message);
            	return START_STICKY_COMPATIBILITY;
            }
        } else if ("Ticket".equals(entityType)) {
            Long ticketId = Long.valueOf(data.getString("entity_id"));
            int ticketsCount = Integer.valueOf(data.getString("badge"));
            // The unread badge is stored even when ticketId is 0.
            User.getInstance().setUnreadTickets(GCMMessageHandler.this, ticketsCount);
            if (ticketId != 0) {
            	mHandler = new Handler(getMainLooper());
            	String message = data.getString("message");
                updateTicket(GCMMessageHandler.this, ticketId, message);
                return START_STICKY_COMPATIBILITY;
            }
        }
        
        // This is the generic path for unknown entity types and zero ids: it plays the
        // notification sound and opens PushActivity with the raw message.
        Uri notificationUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Ringtone ringtone = RingtoneManager.getRingtone(
				getApplicationContext(), notificationUri);
		if (ringtone != null) {
			ringtone.play();
		}
		String message = data.getString("message");
		Intent resultIntent = new Intent(getApplicationContext(), PushActivity.class);
		resultIntent.putExtra("content", message);
		createNotificationForIntent(message, resultIntent);
		return START_STICKY_COMPATIBILITY;
    }
    
    private void createNotificationForIntent(String message, Intent resultIntent) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.normal_notify)
                .setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setContentText(message);
        // Big text style shows the whole message when the notification is expanded, not just one
        // line.
        androidx.core.app.NotificationCompat.BigTextStyle bigStyle =  new androidx.core.app.NotificationCompat.BigTextStyle();
        bigStyle.bigText(message);
        mBuilder.setStyle(bigStyle);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent and its
        // extras. Notification id 1 then replaces the previous notification, so only the latest
        // one is shown.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
        	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, mBuilder.build());
    }
    
    private void updateTask(long taskId, String message) {
    	AndroidAPIManager.getInstance(this).getTask(taskId, 0, message, callback);
    }
    
    private void updateReport(long taskId, String message) {
        
    }
        
    private void updateTicket(final Context context, final long ticketId, final String message) {
        // A system notification is raised only when no activity is on screen. Otherwise the
        // visible screen is refreshed or a toast is shown.
        if (FORAppApplication.inBackground || FORAppApplication.currentInnerActivity == null) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.normal_notify)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setContentText(message);
            androidx.core.app.NotificationCompat.BigTextStyle bigStyle =  new androidx.core.app.NotificationCompat.BigTextStyle();
            bigStyle.bigText(message);
            mBuilder.setStyle(bigStyle);
    
    		Intent resultIntent = new Intent(this, MenuActivity.class);
    		resultIntent.putExtra("ticketId", ticketId);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
            	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(1, mBuilder.build());
        } else if (FORAppApplication.currentInnerActivity != null) {
            if (FORAppApplication.currentInnerActivity instanceof MenuActivity) {
                if (((MenuActivity) FORAppApplication.currentInnerActivity).mFragment instanceof TicketsFragment) {
                    // UI updates are posted to the main looper because onStartCommand's caller
                    // thread is not assumed.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((TicketsFragment) ((MenuActivity) FORAppApplication.currentInnerActivity).mFragment).reloadTicket(ticketId);
                        }
                    });
                } else {
                    showNewCommentToast(context, message);
                }
            } else if (FORAppApplication.currentInnerActivity instanceof TicketDetailActivity) {
                // The comment list reloads only when the open ticket is the one this message is
                // about. For other tickets nothing is shown.
                if (((TicketDetailActivity) FORAppApplication.currentInnerActivity).ticketId == ticketId) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((TicketDetailActivity) FORAppApplication.currentInnerActivity).reloadComments();
                        }
                    });
                }
            } else {
                showNewCommentToast(context, message);
            }
        }
    }

    private void showNewCommentToast(final Context context, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Toasts need a looper thread, hence the post. The application context keeps the
                // toast alive after activities change.
                Toast toast = Toast.makeText(FORAppApplication.getInstance(), message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
