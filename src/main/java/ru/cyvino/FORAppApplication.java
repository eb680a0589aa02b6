package ru.cyvino;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.yandex.mapkit.MapKitFactory;

import java.util.Locale;

import net.danlew.android.joda.JodaTimeAndroid;

import ru.cyvino.activity.MenuActivity;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.fragment.menu.lists.GroupedTasksFragment;
import ru.cyvino.geolocation.SingleLocationService;
import ru.cyvino.helpdesk.CommentCreationActivity;
import ru.cyvino.helpdesk.TicketDetailActivity;
import ru.cyvino.project.TaskFlowActivity;
import ru.cyvino.utils.BackupReportsManager;
import ru.cyvino.utils.CacheManager;
import ru.cyvino.utils.ConnectionUtils;
import ru.cyvino.utils.LruBitmapCache;
import ru.cyvino.utils.MALogger;

/**
 * Holds app-wide state in static fields that activities, services and the message handler read
 * directly. It also lazily owns the shared Volley queue and image loader.
 */
public class FORAppApplication extends MultiDexApplication {

    public static final String TAG = FORAppApplication.class.getSimpleName();
    public static final int TRACKING_RATE = 300000;
    public volatile static boolean inBackground = true;

    public static volatile boolean appIsInForeground;
    public static Activity currentActivity;
    public static Activity currentInnerActivity;
    public static Activity lastPausedActivity;

    public static GroupedTasksFragment fragPresent;
    public static volatile boolean notConnected = false;
    private static volatile boolean checkingConnection = false;

    /**
     * True when no activity has paused yet, or when the last one to pause is this same activity.
     */
    public static boolean wasInBackground(Activity activity) {
        return lastPausedActivity == null || lastPausedActivity.equals(activity);
    }

    public void setConnectionInfo() {
        // The flag makes only one connectivity check run at a time. It is cleared when the check
        // finishes, so further calls do nothing until then.
        if (!checkingConnection) {
            checkingConnection = true;
            final Handler handler = new Handler(getMainLooper());
            // isOnline runs off the main thread. Its result is posted back to the main looper
            // because redrawConnectionLabel touches activity views.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int online = ConnectionUtils.isOnline();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A value of -1 is settled by a profile request: success counts as
                            // connected and any other code as disconnected. 0 means offline and 1
                            // means online. The label is redrawn only when notConnected actually
                            // flips.
                            checkingConnection = online == -1;
                            if (online == -1) {
                                AndroidAPIManager.getInstance(FORAppApplication.this).getProfile(new RequestCallBack() {
                                    @Override
                                    public void onApiRequestResult(AndroidApiVolleyResponse response) {
                                        checkingConnection = false;
                                        if (ResponseStatus.isSuccess(response.getCode())) {
                                            if (notConnected) {
                                                notConnected = false;
                                                redrawConnectionLabel(true);
                                            }
                                        } else if (!notConnected) {
                                                notConnected = true;
                                                redrawConnectionLabel(true);
                                        }
                                    }
                                }, true);
                            } else if (online == 0) {
                                if (!notConnected) {
                                    notConnected = true;
                                    redrawConnectionLabel(true);
                                }
                            } else if (online == 1) {
                                if (notConnected) {
                                    notConnected = false;
                                    redrawConnectionLabel(true);
                                }
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * This also clears checkingConnection. Activities not listed here get no label.
     */
    public static void redrawConnectionLabel(boolean buttonPressed) {
        checkingConnection = false;
        if (currentInnerActivity != null) {
            if (currentInnerActivity instanceof MenuActivity) {
                ((MenuActivity) currentInnerActivity).drawConnectionLabel(notConnected, buttonPressed);
            } else if (currentInnerActivity instanceof TaskDetailActivity) {
                ((TaskDetailActivity) currentInnerActivity).drawConnectionLabel(notConnected);
            } else if (currentInnerActivity instanceof TaskFlowActivity) {
                ((TaskFlowActivity) currentInnerActivity).drawConnectionLabel(notConnected);
            } else if (currentInnerActivity instanceof TicketDetailActivity) {
                ((TicketDetailActivity) currentInnerActivity).drawConnectionLabel(notConnected);
            } else if (currentInnerActivity instanceof CommentCreationActivity) {
                ((CommentCreationActivity) currentInnerActivity).drawConnectionLabel(notConnected);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        JodaTimeAndroid.init(this);
        // initialize the singleton
        mInstance = this;

        ConnectionUtils.init(getApplicationContext());

        BackupReportsManager.newInstance();
        CacheManager.newInstance(getApplicationContext());

        // MapKit needs its API key set before initialize is called.
        MapKitFactory.setApiKey("YOUR_YANDEX_MAPKIT_API_KEY");
        MapKitFactory.initialize(this);
    }

    public void reLaunchTracking() {
        String status = (appIsInForeground) ? "online" : "offline";
        Intent intent = new Intent(this, SingleLocationService.class);
        intent.putExtra("status", status);
        startService(intent);
    }

    public void launchOnlineTracking() {
        // startService can throw IllegalStateException when the app may not start services, for
        // example while in the background. Here that is logged rather than crashing.
        try {
            Intent intent = new Intent(this, SingleLocationService.class);
            startService(intent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            MALogger.logException(e);
        }
    }

    public void launchOfflineTracking() {
        String status = "offline";
        Intent intent = new Intent(this, SingleLocationService.class);
        intent.putExtra("status", status);
        startService(intent);
    }

    public void changeLocale(String locale) {
        Locale systemLocale = Locale.getDefault();
        String currentLanguage = systemLocale.getLanguage();
        Locale newLocale = new Locale(locale);
        // Only the language is compared. With a default of en_US, changeLocale("en") changes
        // nothing, and the region is never applied.
        if (!newLocale.getLanguage().equals(currentLanguage)) {
            Locale.setDefault(newLocale);
            Configuration conf = new Configuration();
            conf.locale = newLocale;
            getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        }
    }

    public void sendEvent(final String category, final String action) {

    }

    private ImageLoader mImageLoader;
    private static FORAppApplication mInstance;
    private RequestQueue mRequestQueue;

    public static synchronized FORAppApplication getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        // Called first so that mRequestQueue is non-null before the ImageLoader is built on it.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(mRequestQueue, new LruBitmapCache());
        }
        return mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // If no request was ever queued, the queue was never created and there is nothing to
        // cancel.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
