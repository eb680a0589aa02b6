/*
 * Fetches announcements from the server, stores them, and opens AnnouncementsActivity when
 * something new or app-blocking turns up. The request callback hands the JSON array to
 * saveAnnouncements, which sets the static showNew and hasBlocking flags. showAnnouncements passes
 * hasBlocking to the activity and clears both flags. On a failed request, the stored announcements
 * are checked for blocking ones instead. The two showIfNeeded methods open the screen from the
 * database alone, without a request.
 */
package ru.cyvino.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.FORAppApplication;
import ru.cyvino.R;
import ru.cyvino.activity.AnnouncementsActivity;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.model.Announcement;

/**
 * обьяления
 */

public class AnnouncementManager {

    /**
     * Shared between saveAnnouncements and showAnnouncements: set while saving and cleared only
     * when the screen is opened, so a flag set earlier is still set on the next request.
     */
    private static boolean showNew;
    private static boolean hasBlocking;

    public static void requestAndShowIfNeeded(Context context) {
        AndroidAPIManager.getInstance(context).getAnnouncements(new RequestCallBack() {
            @Override
            public void onApiRequestResult(AndroidApiVolleyResponse result) {
                FORAppApplication app = FORAppApplication.getInstance();
                // 22 - тип запроса получения объявлений
                if (result.getRequestType() != 22) {
                    return;
                }
                // When the request fails, a stored announcement with isBlockApp still opens the
                // screen with hasBlocking set. The first such match ends the scan.
                if (!ResponseStatus.isSuccess(result.getCode())) {
                    List<Announcement> loadedAnnouncements = DatabaseUtils.loadAllAnnouncements(app);
                    for (int i = 0; i < loadedAnnouncements.size(); i++) {
                        if (loadedAnnouncements.get(i).isBlockApp()) {
                            hasBlocking = true;
                            if (app != null) {
                                showAnnouncements(app);
                            }
                            return;
                        }
                    }
                    return;
                }
                if (app != null) {
                    // A response without an "announcements" array is logged and nothing is shown.
                    try {
                        saveAnnouncements(result.getJson().getJSONArray("announcements"), app);
                    } catch (JSONException e) {
                        MALogger.logException(e);
                        return;
                    }
                    if (showNew) {
                        showAnnouncements(app);
                    }
                }
            }
        });
        AndroidAPIManager.getInstance(context).getProfile(new RequestCallBack() {
            @Override
            public void onApiRequestResult(AndroidApiVolleyResponse result) {

            }
        });
    }

    private static void saveAnnouncements(JSONArray json, Context context) throws JSONException {
        if (context == null)
            return;
        // The old list is read before the table is cleared, so each incoming announcement can be
        // matched with its stored copy; contains and indexOf compare through Announcement.equals.
        List<Announcement> loadedAnnouncements = DatabaseUtils.loadAllAnnouncements(context);
        DatabaseUtils.removeAllAnnouncements(context);

        int n = json.length();
        for (int i = 0; i < n; i++) {
            JSONObject obj = json.getJSONObject(i);
            Announcement announcement = new Announcement(context, obj);

            // showNew is set for an announcement not stored before, for one whose last view time
            // grew, and for a blocking one already stored. Only the last case also sets
            // hasBlocking.
            if (loadedAnnouncements.contains(announcement)) {
                int idx = loadedAnnouncements.indexOf(announcement);
                Announcement old = loadedAnnouncements.get(idx);
                if (announcement.getLastViewTime() > old.getLastViewTime()) {
                    showNew = true;
                }
                if (announcement.isBlockApp()) {
                    hasBlocking = true;
                    showNew = true;
                }
            } else {
                showNew = true;
            }

            // Stores the 1-based position in the server array, so the first element gets 1. If a
            // later element fails to parse, the exception leaves the earlier ones saved and the
            // rest missing.
            announcement.setServerSort(i + 1);
            announcement.saveToDB();
        }
    }

    public static void showAnnouncements(Context context) {
        Intent intent = new Intent(context, AnnouncementsActivity.class);
        intent.putExtra("hasblocking", hasBlocking);
        // Needed because the caller may pass the application context, and starting an activity
        // from outside an activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        showNew = false;
        hasBlocking = false;
        context.startActivity(intent);
    }

    public static void showIfNeeded(Context context) {
        if (!DatabaseUtils.loadActiveAnnouncements(context).isEmpty()) {
            context.startActivity(new Intent(context, AnnouncementsActivity.class));
        }
    }

    public static void showIfNeededWithNoDelayFilter(Context context) {
        if (!DatabaseUtils.loadActiveAnnouncementsWithNoDelayFilter(context).isEmpty()) {
            Intent intent = new Intent(context, AnnouncementsActivity.class);
            // Tells AnnouncementsActivity to list announcements without the delay filter, matching
            // the query just checked. When that query is empty, a toast is shown instead.
            intent.putExtra("no_delay_filter", true);

            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getString(R.string.no_announcements), Toast.LENGTH_SHORT).show();
        }
    }
}
