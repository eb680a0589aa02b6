/*
 * Turns one server reply (a request type number, a status code and a parsed JSON body) into
 * updates to the User singleton, shared preferences, files and the local database, then hands
 * itself back to the caller. A caller builds the object, optionally sets page or extras, and calls
 * processResponse once with a RequestCallBack. processResponse branches on the status code, and on
 * success runs the handler for the request type on a new thread. Handlers pass their results back
 * by setting message, code, extras, totalCount and moreList. finishOnMainThread then posts to the
 * main looper, refreshes the menu and calls onApiRequestResult with this object; types -2, 20 and
 * 24 call it from inside their handlers instead of after them.
 */
package ru.cyvino.api.response;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.FORAppApplication;
import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.database.Withdrawal;
import ru.cyvino.database.model.Report;
import ru.cyvino.database.model.ReportAnswer;
import ru.cyvino.database.model.ReportImage;
import ru.cyvino.database.model.Reservation;
import ru.cyvino.database.model.Scenario;
import ru.cyvino.database.model.Task;
import ru.cyvino.database.model.tickets.Comment;
import ru.cyvino.database.model.tickets.Ticket;
import ru.cyvino.database.table.ProjectDatabaseHelper;
import ru.cyvino.helpdesk.CommentsListToLoadImages;
import ru.cyvino.project.TaskFlowManager;
import ru.cyvino.utils.BackupUtility;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.LogoutManager;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.MyTasksQueue;
import ru.cyvino.utils.PictureDownloader;

public class AndroidApiVolleyResponse {

    /**
     * Values written into message; success handlers set RESPONSE_OK or PARSE_ERROR so the callback
     * can tell whether the body was stored.
     */
    public static final String CONNECTION_ERROR = "CONNECTION_ERROR";
    public static final String SERVER_ERROR = "SERVER_ERROR";
    public static final String PARSE_ERROR = "PARSE_ERROR";
    public static final String RESPONSE_OK = "RESPONSE OK";
    /**
     * Name of the preferences file that holds instance settings (logo, language, map provider) and
     * the id of the last user who logged in.
     */
    public static final String LASTUSERPREFS = "lastuserprefs";

    /**
     * Request kind chosen by the caller; the numbers are matched in the switch in
     * runSuccessResponseOnNewThread and in processResponse.
     */
    private int type;
    /**
     * Status code that picks the branch in processResponse; scenario handling can overwrite it
     * with CODE_UNKNOWN_ERROR before the callback runs.
     */
    private int code;
    private String message;
    private JSONObject json;
    /**
     * Two-way channel: callers put input here (a report JSON with report_id and zip_path, a report
     * id, "test"), and handlers replace it with output such as "user_is_blocked", "complete",
     * "true"/"false" or "updated_answers".
     */
    private String extras;
    private Context context;
    private RequestCallBack requestCallBack;
    public Object multiPurposeObject;
    /**
     * One-based page number for paged lists; page 1 makes the ticket, report and task handlers
     * clear their stored rows, and later pages feed moreList.
     */
    private int page;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<Task> getMoreList() {
        return moreList;
    }

    public void setMoreList(List<Task> moreList) {
        this.moreList = moreList;
    }

    /**
     * Receives the tasks of pages after the first in the geo and no-geo handlers, so the caller
     * can append them; the constructors set it to an empty list, so it is non-null unless replaced
     * through the setter.
     */
    private List<Task> moreList;
    /**
     * Set to true in saveUser when the server's edit flag differs from the stored one; nothing in
     * this class resets it.
     */
    private boolean canEditChanged = false;
    /**
     * Filled from tasks_total_count or reports_total_count, or, for tickets, with the number of
     * tickets on this page.
     */
    private int totalCount;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Used for replies without a body: json stays null, so these objects suit the non-success
     * branches of processResponse.
     */
    public AndroidApiVolleyResponse(int type, int code, String message, Context context) {
        this.code = ResponseStatus.CODE_OK;
        this.moreList = new ArrayList<>();
        this.type = type;
        this.code = code;
        this.message = message;
        this.context = context;
    }

    /**
     * Parses raw text; on malformed text the exception is printed, json stays null and code stays
     * CODE_OK.
     */
    public AndroidApiVolleyResponse(int type, String json, Context context) {
        this.code = ResponseStatus.CODE_OK;
        this.moreList = new ArrayList<>();
        this.type = type;
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.context = context;
    }

    public AndroidApiVolleyResponse(int type, JSONObject json, Context context) {
        this.code = ResponseStatus.CODE_OK;
        this.moreList = new ArrayList<>();
        this.type = type;
        this.json = json;
        this.context = context;
    }

    /**
     * Variant for paged requests, storing the page used in the server sort formula and the
     * first-page clearing.
     */
    public AndroidApiVolleyResponse(int type, JSONObject json, Context context, int page) {
        this.code = ResponseStatus.CODE_OK;
        this.moreList = new ArrayList<>();
        this.type = type;
        this.json = json;
        this.context = context;
        this.page = page;
    }

    public int getRequestType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public RequestCallBack getRequestCallBack() {
        return requestCallBack;
    }

    /**
     * Stores the callback before branching because finish reads the field later, possibly from a
     * posted runnable or another thread.
     */
    public void processResponse(RequestCallBack requestCallBack) {

        this.requestCallBack = requestCallBack;

        if (ResponseStatus.isUnauthorized(code)) {

            // Toasts must be shown on the UI thread, so both unauthorized paths post through a
            // Handler bound to the main looper.
            Handler handler = new Handler(context.getMainLooper());

            // This unauthorized code keeps the stored token; only the other unauthorized codes
            // clear the session.
            if (code == ResponseStatus.CODE_UNAUTHORIZED_2) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the work when the application instance is gone, so neither the
                        // toast nor the callback runs.
                        if (FORAppApplication.getInstance() == null) {
                            return;
                        }

                        // login request
                        if (getRequestType() == 4) {
                            // Only a login caller gets the callback here, with extras marking the
                            // account as blocked; for other types the user sees a toast and the
                            // callback is not called.
                            extras = "user_is_blocked";
                            finishOnMainThread();
                        } else {
                            Toast.makeText(context, context.getString(R.string.access_denied), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {

                // Clears the token and logs out locally before the toast; this branch never
                // reaches finish, so the caller's callback is not invoked.
                User.getInstance().setUserToken(context, "");
                LogoutManager.logoutNoServer(context);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.auth_error), Toast.LENGTH_LONG).show();
                    }
                });
            }

        } else if (code == ResponseStatus.CODE_NO_CONNECTION) {
            // No background work is needed without a connection, so the callback is posted at once
            // with the code left as the caller can read it.
            finishOnMainThread();
        } else if (ResponseStatus.isError(code)) {
            // Error codes store nothing; the finish is still routed through a worker thread and
            // then posted back to the main looper.
            runErrorResponseOnNewThread();
        } else if (ResponseStatus.isSuccess(code)) {
            runSuccessResponseOnNewThread();
        } else {
            // Codes that are neither unauthorized, no-connection, error nor success still reach
            // the callback, with no data processed.
            finishOnMainThread();
        }
    }

    private void runErrorResponseOnNewThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                finishOnMainThread();
            }
        }).start();
    }

    /**
     * Handlers do database, file and network-queue work, so they run on a fresh thread; each one
     * runs to its end before the finish is posted, which lets the callback read the message,
     * extras and counts it set.
     */
    private void runSuccessResponseOnNewThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                switch (getRequestType()) {
                    case 0: // reserved tasks
                        reservedTasksResponseStart();
                        break;
                    case 1: // geo tasks
                        geoTasksResponseStart();
                        break;
                    case 2: // tasks without geo
                        noGeoTasksResponseStart();
                        break;
                    case 3: // reports
                        reportsResponseStart();
                        break;
                    case 8: // user
                        // A user request marked "test" skips saving the user data but still falls
                        // through to the common finish below.
                        if(getExtras() != null){
                            if(getExtras().equals("test")){
                                break;
                            }
                        }

                        userResponseStart();
                        break;
                    // Types 5 and 6 share the single-task handler.
                    case 5:
                    case 6: // single task

                        taskResponseStart();
                        break;
                    case 24: // scenario
                        scenarioResponseStart();
                        break;
                    case 7: // unreserve task
                        unreserveTaskResponseStart();
                        break;
                    case 23: // all tasks
                        allTaskResponseStart();
                        break;
                    case 4: // login
                        runLoginSuccessResponse();
                        break;
                    case 12: // upload report
                        uploadReportResponseStart();
                        break;
                    case 15: // withdrawals
                        withdrawalListResponseStart();
                        break;
                    case 16: // upload log
                        uploadLogResponseStart();
                        break;
                    case -2: // instance config
                        instanceConfigResponseStart();
                        break;
                    case 20: // upload tracking
                        uploadTrackingResponseStart();
                        break;
                    case 25: // support tickets
                        ticketsResponseStart();
                        break;
                    case 27: // support comments
                        commentsResponseStart();
                        break;
                    case 26: // support ticket created
                        ticketCreatedResponseStart();
                        break;
                    case 28: // support comment created
                        commentCreatedResponseStart();
                        break;
                    case 29: // support ticket closed
                        closeTicketResponseStart();
                        break;
                    case 30: // report info
                        saveReportInfo();
                        break;
                }

                // these requests finish on their own
                if (getRequestType() != -2 &&
                        getRequestType() != 20 &&
                        getRequestType() != 24) {

                    // Every other type, including ones without a case in the switch, gets exactly
                    // one callback here after its handler returns.
                    finishOnMainThread();
                }
            }
        }).start();
    }

    /**
     * Compares the token echoed by the server with the stored one; on a mismatch it returns
     * without finishing, so the callback never fires for a reply that belongs to an earlier
     * session.
     */
    private void uploadTrackingResponseStart() {

        String token = json.optString("authentication_token");

        if (!token.equals(User.getInstance().getUserToken(context))) {
            return;
        }

        finishOnMainThread();
    }

    /**
     * Copies instance settings from the "preferences" object into the last-user preferences and
     * downloads the logo when its URL changed. Every path ends in finishOnMainThread exactly once:
     * either directly, or from the image success or error listener.
     */
    private void instanceConfigResponseStart() {

        try {

            JSONObject object = json.getJSONObject("preferences");

            final String logo = object.optString("logo", "");

            final boolean reg = object.optBoolean("registration_enabled", false);

            final boolean showReportAnswers = object.optBoolean("show_report_answers", false);

            final String server_key = object.optString("server_key", "");

            // Short codes are widened to locales: "en" becomes "en_US", "ru" becomes "ru_RU"; any
            // other value, including the default "ru_RU", is stored as sent.
            String language = object.optString("language", "ru_RU");
            final String help_url = object.optString("help_url", "");

            if (language.equals("ru")) {
                language = "ru_RU";
            } else if (language.equals("en")) {
                language = "en_US";
            }

            final String keyboardType = object.optString("keyboard_type", "numeric");

            final SharedPreferences userPref = context.getSharedPreferences(AndroidApiVolleyResponse.LASTUSERPREFS, 0);
            final String mapsProvider = object.optString("maps_provider", "yandex");

            // Language, keyboard type and the answers flag are written before the logo check, so
            // they update even when the logo branch changes nothing else.
            userPref.edit().putString("language_preference", language)
                    .putString("keyboard_type", keyboardType).putBoolean("show_report_answers", showReportAnswers).commit();

            String oldLogo = userPref.getString("IMAGEURL", "");
            // The same logo URL as last time means no download; only the registration flag is
            // refreshed, and the map provider, server key and help URL keep their stored values.
            if (oldLogo.equals(logo)) {
                userPref.edit().putBoolean("registerpref", reg).commit();
                finishOnMainThread();
            } else {
                if (!logo.equals("")) {
                    int MAX_LOGO_SIZE = 1200;
                    // Volley scales the bitmap to fit 1200 by 1200 and calls one of the two
                    // listeners on completion; the handler finishes inside them, not on return.
                    ImageRequest request = new ImageRequest(logo, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap image) {
                            File f = new File(context.getFilesDir(), "logo.png");
                            try {
                                OutputStream outStream = new FileOutputStream(f);
                                image.compress(Bitmap.CompressFormat.PNG, 85, outStream);
                                outStream.flush();
                                outStream.close();
                                // IMAGEURL is saved only after the file is written, so a failed
                                // write or download leaves the old URL and the next config reply
                                // tries the download again.
                                context.getSharedPreferences(LASTUSERPREFS, 0).edit()
                                        .putString("map_preference", mapsProvider)
                                        .putString("IMAGEURL", logo)
                                        .putString("server_key", server_key)
                                        .putString("logopath", f.getPath())
                                        .putBoolean("registerpref", reg)
                                        .putString("help_url__key", help_url).commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // On a write failure the logo path is blanked so the app does not
                                // point at a half-written file.
                                context.getSharedPreferences(LASTUSERPREFS, 0).edit()
                                        .putString("map_preference", mapsProvider)
                                        .putString("logopath", "").putString("server_key", server_key)
                                        .putBoolean("registerpref", reg)
                                        .putString("help_url__key", help_url).commit();
                            }

                            finishOnMainThread();
                        }
                    }, MAX_LOGO_SIZE, MAX_LOGO_SIZE, null,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    context.getSharedPreferences(LASTUSERPREFS, 0).edit()
                                            .putString("map_preference", mapsProvider)
                                            .putString("logopath", "").putString("server_key", server_key)
                                            .putBoolean("registerpref", reg)
                                            .putString("help_url__key", help_url).commit();
                                    finishOnMainThread();
                                }
                            });
                    request.setShouldCache(false);
                    // A 10 second timeout, one retry and a backoff multiplier of 1, so a slow logo
                    // server delays the callback by at most about two timeouts.
                    request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
                    FORAppApplication.getInstance().addToRequestQueue(request);
                } else {
                    // An empty logo URL clears the stored logo path and saves the other settings
                    // without a download.
                    userPref.edit().putString("map_preference", mapsProvider)
                            .putString("logopath", "").putString("server_key", server_key)
                            .putBoolean("registerpref", reg)
                            .putString("help_url__key", help_url).commit();
                    finishOnMainThread();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishOnMainThread();
        }

    }

    /**
     * After a log upload succeeds, removes the local log.txt from the backup directory; mkdirs
     * makes sure the directory exists first. No message is set, and the common finish follows.
     */
    private void uploadLogResponseStart() {

        File backupDir = BackupUtility.getBackupDirectory(context);
        backupDir.mkdirs();
        File backupFile = new File(backupDir, "log.txt");
        if (backupFile.exists()) {
            backupFile.delete();
        }
    }

    /**
     * Builds Withdrawal objects from the "withdrawals" array and saves them all after the loop, so
     * a JSON error partway through saves none and sets PARSE_ERROR.
     */
    private void withdrawalListResponseStart() {

        try {
            List<Withdrawal> withdrawalList = new ArrayList<Withdrawal>();
            JSONArray array = json.optJSONArray("withdrawals");

            for (int i = 0, count = array.length(); i < count; i++) {
                withdrawalList.add(new Withdrawal(context, array.getJSONObject(i)));
            }

            DatabaseUtils.saveWithdrawals(context, withdrawalList);
            setMessage(RESPONSE_OK);
        } catch (JSONException e) {
            e.printStackTrace();
            setMessage(PARSE_ERROR);
        }
    }

    /**
     * Cleans up a report that was just uploaded, then stores the server's copy. extras carries the
     * local report id and zip path; the flow preferences are cleared before the database row is
     * deleted, and then the archive is removed.
     */
    private void uploadReportResponseStart() {
        try {
            // report upload finished, inner report id is stored in extras
            if (MAStringUtils.isNotEmpty(extras)) {
                JSONObject extrasObject = new JSONObject(extras);
                long innerReportId = extrasObject.getLong("report_id");
                String zipPath = extrasObject.getString("zip_path");

                TaskFlowManager.getByReportId(context, innerReportId).clearPreferences();

                // clear database
                MALogger.df("Deleting uploaded report with inner id " + innerReportId);
                DatabaseUtils.deleteReport(context, innerReportId);

                // clear zip archive
                if (zipPath != null) {
                    File zip = new File(zipPath);

                    if (zip.exists()) {
                        zip.delete();
                    }
                }
            }

            // save report from response
            if (json != null && json.has("report")) {
                JSONObject jsonReport = json.getJSONObject("report");

                // A returned report without a "task" object replaces extras with "complete", which
                // the caller reads after the callback.
                if (!jsonReport.has("task")) {
                    setExtras("complete");
                }

                Report report = new Report(context, jsonReport);
                report.saveToDB();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Saves the user object; a missing "user", "id" or "phone" raises JSONException and sets
     * PARSE_ERROR.
     */
    private void userResponseStart() {
        try {
            JSONObject userObject = json.getJSONObject("user");
            saveUser(userObject);
            setMessage(RESPONSE_OK);
        } catch (JSONException e) {
            e.printStackTrace();
            setMessage(PARSE_ERROR);
        }
    }

    /**
     * The user is saved before the device token is read, so a reply without "device" leaves the
     * user data written but no token, and reports PARSE_ERROR.
     */
    private void runLoginSuccessResponse() {
        try {
            JSONObject userObject = json.getJSONObject("user");
            saveUser(userObject);

            JSONObject deviceObject = json.getJSONObject("device");
            User.getInstance().setUserToken(context, deviceObject.getString("authentication_token"));
            setMessage(RESPONSE_OK);
        } catch (JSONException e) {
            e.printStackTrace();
            setMessage(PARSE_ERROR);
        }
    }

    /**
     * Saves the new ticket and queues its last comment for media loading when it has media files;
     * the queue is always replaced, even when empty, so no earlier pending comments stay in it.
     */
    private void ticketCreatedResponseStart() {
        Queue<Comment> queue = new ConcurrentLinkedQueue<>();
        JSONObject ticketObject = json.optJSONObject("ticket");
        if (ticketObject != null) {
            try {
                Ticket ticket = new Ticket(context, ticketObject);
                if (ticket.lastComment != null && ticket.lastComment.mediaFiles != null && ticket.lastComment.mediaFiles.size() > 0) {
                    queue.add(ticket.lastComment);
                }
                ticket.saveToDB();
            } catch (JSONException e) {
                MALogger.logException(e);
            }
        }
        CommentsListToLoadImages.setQueue(queue);
    }

    /**
     * Stores the closed ticket as sent by the server; an absent "ticket" object is ignored.
     */
    private void closeTicketResponseStart() {
        JSONObject ticketObject = json.optJSONObject("ticket");
        if (ticketObject != null) {
            try {
                Ticket ticket = new Ticket(context, ticketObject);
                ticket.saveToDB();
            } catch (JSONException e) {
                MALogger.logException(e);
            }
        }
    }

    /**
     * Saves the new comment and links it to the nested ticket id, which stays 0 when the reply has
     * no "ticket" inside the comment.
     */
    private void commentCreatedResponseStart() {
        Queue<Comment> queue = new ConcurrentLinkedQueue<>();
        long ticketId = 0;
        JSONObject commentObject = json.optJSONObject("comment");
        if (commentObject != null) {
            JSONObject ticketObject = commentObject.optJSONObject("ticket");
            if (ticketObject != null) {
                ticketId = ticketObject.optLong("id");
            }
            try {
                Comment comment = new Comment(context, commentObject);
                comment.ticketId = ticketId;
                comment.saveToDB();
            } catch (JSONException e) {
                MALogger.logException(e);
            }
        }
    }

    /**
     * Stores one page of support tickets and the unread count, and rebuilds the media-loading
     * queue. Page 1 with CODE_OK clears stored tickets first, so the list is rebuilt from the
     * server.
     */
    private void ticketsResponseStart() {

        if (page == 1 && code == ResponseStatus.CODE_OK) {
            DatabaseUtils.cleanTickets(context);
        }
        Queue<Comment> queue = new ConcurrentLinkedQueue<>();
        // Ids of comments already stored, read once, so each ticket's last comment can be checked
        // without a query per ticket.
        List<Long> commentIds = DatabaseUtils.getAllCommentsIds(context);
        int newMessages = json.optInt("unread_tickets_count");
        User.getInstance().setUnreadTickets(context, newMessages);
        JSONArray array = json.optJSONArray("tickets");
        totalCount = array != null ? array.length() : 0;

        if (array == null) {
            array = new JSONArray();
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject ticketObject = array.optJSONObject(i);
            if (ticketObject != null) {
                try {
                    Ticket ticket = new Ticket(context, ticketObject);
                    if (ticket.lastComment != null) {
                        // A known last comment is swapped for the stored copy, keeping its local
                        // media state; only new comments with media are queued for download.
                        if (commentIds.contains(ticket.lastComment.id)) {
                            long commentId = ticket.lastComment.id;
                            ticket.lastComment = Comment.loadById(context, commentId);
                        } else {
                            if (ticket.lastComment != null && ticket.lastComment.mediaFiles != null && ticket.lastComment.mediaFiles.size() > 0) {
                                queue.add(ticket.lastComment);
                            }
                        }
                    }
                    ticket.saveToDB();
                } catch (JSONException e) {
                    MALogger.logException(e);
                }
            }
        }

        CommentsListToLoadImages.setQueue(queue);
    }

    private void commentsResponseStart() {
        // With extras set, only the ticket and unread count are stored and the comments are not
        // processed; empty extras run the full comment sync below.
        if (!MAStringUtils.isEmpty(getExtras())) {
            int newMessages = json.optInt("unread_tickets_count");
            User.getInstance().setUnreadTickets(context, newMessages);
            JSONObject ticketObject = json.optJSONObject("ticket");
            try {
                Ticket ticket = new Ticket(context, ticketObject);
                ticket.saveToDB();
            } catch (JSONException e) {
                MALogger.logException(e);
            }
        } else {
            List<Long> commentIds = DatabaseUtils.getAllCommentsIds(context);
            int newMessages = json.optInt("unread_tickets_count");
            User.getInstance().setUnreadTickets(context, newMessages);
            JSONObject ticketObject = json.optJSONObject("ticket");
            try {
                Ticket ticket = new Ticket(context, ticketObject);
                ticket.saveToDB();
            } catch (JSONException e) {
                MALogger.logException(e);
            }

            Queue<Comment> queue = new ConcurrentLinkedQueue<>();
            // The queue is replaced only when the reply has a ticket object; without one, any
            // earlier queue is left as it was.
            long ticketId;
            if (ticketObject != null) {
                ticketId = ticketObject.optLong("id");
                JSONArray array = ticketObject.optJSONArray("comments");

                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject commentObject = array.optJSONObject(i);
                        if (commentObject != null) {
                            try {
                                Comment comment;
                                long id = commentObject.optLong("id");

                                if (commentIds.contains(id)) {
                                    comment = Comment.loadById(context, id);
                                    for (int j = 0; j < comment.mediaFiles.size(); j++) {
                                        if (!comment.mediaFiles.get(j).loaded) {
                                            queue.add(comment);
                                            break;
                                        } else if (!new File(comment.mediaFiles.get(j).localPath.replace("file://", "")).exists()) {
                                            queue.add(comment);
                                            break;
                                        }
                                    }

                                    continue;
                                }

                                // A new comment gets the ticket id from the enclosing ticket
                                // because it is read from that ticket's comments array.
                                comment = new Comment(context, commentObject);
                                comment.ticketId = ticketId;
                                comment.saveToDB();

                                if (comment.mediaFiles.size() != 0) {
                                    queue.add(comment);
                                }
                            } catch (JSONException e) {
                                MALogger.logException(e);
                            }
                        }
                    }
                }

                CommentsListToLoadImages.setQueue(queue);

            }
        }
    }

    /**
     * Copies the server user object into the User singleton field by field, then wipes local data
     * if a different user logged in. getInt("id"), getString("phone") and getString("birthday")
     * throw when the key is missing, leaving the fields set before that point already written.
     */
    private void saveUser(JSONObject object) throws JSONException {
        User user = User.getInstance();

        System.out.println("TEST1 SAVING USER " + object.toString());

        user.setComment(context, object.optString("comment"));
        user.setSupportEnabled(context, object.optBoolean("support_enabled", false));
        user.setUnreadTickets(context, object.optInt("unread_tickets_count", 0));
        user.setUserId(context, object.getInt("id"));
        user.setFirstName(context, object.optString("first_name", ""));
        user.setLastName(context, object.optString("last_name", ""));
        user.setCurrentBalance(context, object.optInt("current_balance", 0));
        user.setRating(context, object.optInt("rating", 0));
        user.setPhone(context, object.getString("phone"));
        user.setRadius(context, object.optInt("radius", 0));
        // Server times are in seconds and stored in milliseconds: the default 10 * 60 * 60 = 36000
        // s becomes 36,000,000 ms; the medium default is ten days, and the intervals default to
        // 300 s and 14400 s.
        user.setHotTrackingTime(context, object.optLong("hot_tracking_time", 10 * 60 * 60) * 1000L);
        user.setMediumTrackingTime(context, object.optLong("medium_tracking_time", 10 * 24 * 60 * 60) * 1000L);
        user.setHotTrackingMinDistance(context, object.optInt("hot_tracking_min_distance", 100));
        user.setHotTrackingInterval(context, object.optLong("hot_tracking_interval", 5 * 60) * 1000L);
        user.setMediumTrackingMinDistance(context, object.optInt("medium_tracking_min_distance", 100));
        user.setMediumTrackingInterval(context, object.optLong("medium_tracking_interval", 4 * 60 * 60) * 1000L);

        final boolean canEdit = object.optBoolean("can_edit_filters_and_screens", true);
        // The previous flag is read before the write so the change can be detected; canEditChanged
        // only ever moves to true here.
        final boolean oldCanEdit = user.canEditProfile(context);

        user.setCanEditFilters(context, canEdit);

        if (oldCanEdit != canEdit) {
            canEditChanged = true;
        }

        user.setDoTrackUser(context, object.optBoolean("tracking_enabled", false));
        user.setWorkForMoney(context, object.optBoolean("work_for_money", false));
        user.setWorkForRating(context, object.optBoolean("work_for_rating", false));
        user.setFilters(context, object.optJSONObject("filters"));
        user.setScreensSettings(context, object.optJSONArray("screens"));
        user.setTaskSortSettings(context, object.optJSONObject("tasks_sort"));
        user.setCustomTaskDetails(context, object.optJSONObject("mobile_task_cell_format"));

        JSONArray methods = object.optJSONArray("pay_methods");
        if (methods != null) {
            user.setPayMethods(context, methods);
        }

        user.setEmail(context, object.optString("email", ""));
        int sex = object.optInt("sex", 0);

        // Only 1 and 2 are kept; any other value, such as 3 or -1, is stored as 0.
        if (sex != 1 && sex != 2) {
            sex = 0;
        }

        user.setSex(context, sex);

        try {
            final String birthdayStr = object.getString("birthday");

            // An empty or "null" birthday is stored as 0; otherwise yyyy-MM-dd is parsed in the
            // device's default time zone, so "1990-05-01" becomes the epoch milliseconds of local
            // midnight on that day.
            if (birthdayStr.equals("") || birthdayStr.equals("null")) {
                user.setBirthday(context, 0L);
            } else {
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                long bDate = sdf.parse(birthdayStr).getTime();
                user.setBirthday(context, bDate);
            }
        } catch (ParseException e) {
            MALogger.logException(e);
        }

        user.setStopWithdrawals(context, object.optBoolean("stop_withdrawals", false));

        //после авторизации удаляем всё если сменился пользователь
        SharedPreferences sp = context.getSharedPreferences("lastuserprefs", 0);
        int currentUserId = User.getInstance().getUserId(context);
        int lastUserId = sp.getInt("lastuserid", 0);
        // A stored id of 0 means no earlier login, so a first login wipes nothing.
        if (lastUserId != 0) {
            if (lastUserId != User.getInstance().getUserId(context)) {

                // clear working reports preferences
                List<Report> workingReports = DatabaseUtils.getAllWorkingReports(context);

                for (Report report : workingReports) {
                    // Flow preferences are cleared before deleteAll so the working reports can
                    // still be loaded to find their ids.
                    TaskFlowManager.getByReportId(context, report.getId()).clearPreferences();
                }

                ProjectDatabaseHelper.deleteAll(context);
                sp.edit().putString("lat", "").putString("lng", "").commit();
                BackupUtility.deleteDirectory(context.getFilesDir(), true);
                BackupUtility.deleteDirectory(BackupUtility.getBackupDirectory(context), true);
            }
        }
        // Written after the wipe check so the next login compares against this user.
        sp.edit().putInt("lastuserid", currentUserId).commit();
    }

    /**
     * Syncs the full task list with the database; it runs only while MenuActivity.loading is set
     * and otherwise returns without touching storage or the message. Tasks the server flags with
     * need_download_scenario, or that are not stored locally, go into MyTasksQueue; stored tasks
     * the server no longer lists are deleted unless a working report uses them.
     */
    private void allTaskResponseStart() {

        if (!MenuActivity.loading) {
            return;
        }

        List<Long> ids = DatabaseUtils.getAllTaskIds(context);
        Queue<Long> queue = new ConcurrentLinkedQueue<Long>();
        List<Task> taskList = new ArrayList<Task>();
        List<Reservation> reservations = new ArrayList<>();

        try {
            JSONArray array = getJson().getJSONArray("tasks");

            for (int i = 0, count = array.length(); i < count; i++) {
                JSONObject jobj = array.getJSONObject(i);

                if (jobj.optBoolean("need_download_scenario", false) || !ids.contains(jobj.getLong("id"))) {
                    queue.add(jobj.getLong("id"));
                }

                // Removes by boxed value, not by index; after the loop, ids holds only local tasks
                // missing from the reply. Example: local [1, 2, 3] and server [2, 4] leave [1, 3]
                // and queue 4 (and 2 if flagged).
                ids.remove(Long.valueOf(jobj.getLong("id")));

                // Entries with a title are full tasks, entries with a reservation update that
                // reservation, and bare entries drop any stored reservation for that id.
                if (jobj.has("title")) {
                    taskList.add(new Task(context, jobj, false));
                } else if (jobj.optJSONObject("reservation") != null) {
                    Reservation reservation = new Reservation(context, jobj.getJSONObject("reservation"), jobj.getLong("id"));
                    reservations.add(reservation);
                } else {
                    Reservation.delete(context, jobj.getLong("id"));
                }
            }

            List<Long> taskIdsOfWorkingReports = DatabaseUtils.getTaskIdsOfWorkingReports(context);
            for (int i = 0; i < ids.size(); i++) {
                // A missing task with a working report is kept but marked not reservable; i--
                // offsets the removal so the next element is not skipped.
                if (taskIdsOfWorkingReports.contains(ids.get(i))) {
                    Task t = Task.loadById(context, ids.get(i));
                    t.reservableByWorker = false;
                    t.saveToDB();
                    ids.remove(i);
                    i--;
                }
            }

            ids.removeAll(DatabaseUtils.getTaskIdsOfWorkingReports(context));

            // Deletes run before saves, and all of them only after the whole array parsed, so a
            // JSON error leaves the database unchanged.
            setMessage(RESPONSE_OK);
            MyTasksQueue.setQueue(queue);
            DatabaseUtils.deleteTasks(context, ids);
            DatabaseUtils.saveTaskList(context, taskList);
            DatabaseUtils.saveReservations(context, reservations);

        } catch (JSONException e) {
            e.printStackTrace();
            setMessage(PARSE_ERROR);
        }
    }

    /**
     * Same sync as the full list, but against the tasks that have stored scenarios: new or flagged
     * ids are queued, listed tasks are saved, and missing ones are deleted unless a working report
     * uses them.
     */
    private void reservedTasksResponseStart() {
        List<Long> ids = DatabaseUtils.getTaskIdsOfScenarios(context);
        Queue<Long> queue = new ConcurrentLinkedQueue<Long>();
        List<Task> reservedTaskList = new ArrayList<Task>();

        try {
            JSONArray rtArray = getJson().getJSONArray("tasks");
            for (int i = 0; i < rtArray.length(); i++) {
                JSONObject jobj = rtArray.getJSONObject(i);

                if (jobj.optBoolean("need_download_scenario", false) || !ids.contains(jobj.getLong("id"))) {
                    queue.add(jobj.getLong("id"));
                }

                ids.remove(Long.valueOf(jobj.getLong("id")));

                if (jobj.has("title")) {
                    reservedTaskList.add(new Task(context, jobj, false));
                }
            }
            ids.removeAll(DatabaseUtils.getTaskIdsOfWorkingReports(context));
            setMessage(RESPONSE_OK);
            MyTasksQueue.setQueue(queue);
            DatabaseUtils.deleteTasks(context, ids);
            DatabaseUtils.saveTaskList(context, reservedTaskList);
        } catch (JSONException e) {
            e.printStackTrace();
            setMessage(PARSE_ERROR);
        }
    }

    /**
     * Stores one page of geo tasks with a global sort index of i + 1 + (page - 1) * 15, a page
     * size of 15: page 2, item 0 gets 16. Page 1 clears stored geo tasks only after the whole page
     * parsed, so a JSON error keeps the old list; later pages are also added to moreList.
     */
    private void geoTasksResponseStart() {

        List<Task> taskList = new ArrayList<Task>();

        try {
            totalCount = getJson().getInt("tasks_total_count");
            JSONArray tArray = getJson().getJSONArray("tasks");
            for (int i = 0, count = tArray.length(); i < count; i++) {

                JSONObject jobj = tArray.getJSONObject(i);
                Task task = new Task(context, jobj, false);
                task.setServerSort(i + 1 + ((page - 1) * 15));
                taskList.add(task);
            }

            setMessage(RESPONSE_OK);

            if (page == 1) {
                DatabaseUtils.clearGeoTasks(context);
            }

            DatabaseUtils.saveTaskList(context, taskList);

            if (page > 1) {
                moreList.addAll(taskList);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            setMessage(PARSE_ERROR);
        }
    }

    /**
     * Same paging rules as the geo handler, applied to tasks without location: same sort formula,
     * page 1 clears the no-geo tasks, and later pages go to moreList.
     */
    private void noGeoTasksResponseStart() {

        List<Task> taskList = new ArrayList<Task>();

        try {
            totalCount = getJson().getInt("tasks_total_count");
            JSONArray tArray = getJson().getJSONArray("tasks");
            for (int i = 0; i < tArray.length(); i++) {

                JSONObject jobj = tArray.getJSONObject(i);
                Task task = new Task(context, jobj, false);

                task.setServerSort(i + 1 + ((page - 1) * 15));
                taskList.add(task);
            }

            setMessage(RESPONSE_OK);

            if (page == 1) {
                DatabaseUtils.clearNoGeoTasks(context);
            }

            DatabaseUtils.saveTaskList(context, taskList);

            if (page > 1) {
                moreList.addAll(taskList);
            }


        } catch (JSONException e) {
            e.printStackTrace();
            setMessage(PARSE_ERROR);
        }
    }

    /**
     * Reads one page of reports and the server total; page 1 with CODE_OK clears stored reports
     * before parsing.
     */
    private void reportsResponseStart() {

        List<Report> reportList = new ArrayList<Report>();

        if (page == 1 && code == ResponseStatus.CODE_OK) {
            DatabaseUtils.cleanReports(context);
        }

        try {
            totalCount = getJson().getInt("reports_total_count");
            JSONArray tArray = getJson().getJSONArray("reports");
            for (int i = 0; i < tArray.length(); i++) {

                JSONObject jobj = tArray.getJSONObject(i);
                Report report = new Report(context, jobj);
                reportList.add(report);
            }
            setMessage(RESPONSE_OK);
        } catch (JSONException e) {
            e.printStackTrace();
            setMessage(PARSE_ERROR);
        }
    }

    /**
     * Stores a single task and reports through extras whether its scenario must be downloaded
     * ("true" or "false"). The bundle and code are copied from the stored task so saving the
     * server copy does not lose them.
     */
    private void taskResponseStart() {
        try {
            JSONObject obj = getJson().getJSONObject("task");
            extras = "" + obj.optBoolean("need_download_scenario", false);
            Task task = new Task(context, obj, false);
            Task oldTask = Task.loadById(context, task.getId());
            if(oldTask != null) {
                task.bundle = oldTask.bundle;
                task.code = oldTask.code;
            }
            task.saveToDB();
        } catch (JSONException e) {
            e.printStackTrace();
            setMessage(PARSE_ERROR);
        }
    }

    /**
     * Loads the stored task for the scenario, records last_sync_at, and saves the scenario only
     * after its pictures download. Every path finishes itself exactly once, because type 24 is
     * excluded from the common finish. A scenario with no steps, a failed download or any
     * exception, including a task missing locally, sets CODE_UNKNOWN_ERROR.
     */
    private void scenarioResponseStart() {
        try {
            JSONObject taskJSON = getJson().getJSONObject("task");

            long task_id = taskJSON.optLong("id");

            JSONObject scenarioJSON = taskJSON.getJSONObject("scenario");

            Task task = Task.loadById(context, task_id);
            task.setLastSyncAt(taskJSON.optLong("last_sync_at", 0L));
            task.update(context);

            final Scenario scen = new Scenario(context, scenarioJSON, task_id);

            if (scen.getSteps().size() == 0) {
                setCode(ResponseStatus.CODE_UNKNOWN_ERROR);
                finishOnMainThread();
                return;
            }

            PictureDownloader downloader = new PictureDownloader(context, scen, new PictureDownloader.OnDownloaderFinishedListener() {
                @Override
                public void onDownloadFinished(boolean isSuccess) {
                    if (!isSuccess) {
                        setCode(ResponseStatus.CODE_UNKNOWN_ERROR);
                    } else {
                        scen.saveToDB();
                    }
                    finishOnMainThread();
                }
            });
            downloader.run();
        } catch (Exception e) {
            e.printStackTrace();
            setCode(ResponseStatus.CODE_UNKNOWN_ERROR);
            finishOnMainThread();
        }
    }

    /**
     * Removes the local reports and reservation for the unreserved task and resets its running
     * report count; a task not stored locally is skipped.
     */
    private void unreserveTaskResponseStart() {
        try {
            JSONObject jobj = getJson().getJSONObject("task");
            long task_id = jobj.getLong("id");
            DatabaseUtils.deleteReportsByTaskId(context, task_id);
            Reservation.delete(context, task_id);
            Task task = Task.loadById(context, task_id);
            if (task != null) {
                task.runningReports = 0;
                task.update(context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setMessage(PARSE_ERROR);
        }
    }

    /**
     * Syncs the answers of a stored report with the server's. extras must hold the local report id
     * in decimal; a non-numeric value throws before the null check on json.
     */
    private void saveReportInfo() {

        long reportId = Long.parseLong(extras);

        if (json == null) {
            return;
        }

        JSONObject object = json.optJSONObject("report");

        if (object != null) {

            JSONArray array = object.optJSONArray("answers");

            Report report = Report.loadById(context, reportId);

            if (report == null) {
                return;
            }

            final List<Long> answersIds = new ArrayList<>();

            boolean needReload = false;

            if (array != null && array.length() > 0) {

                for (int i = 0; i < array.length(); i++) {

                    JSONObject answerObject = array.optJSONObject(i);

                    if (answerObject != null) {
                        try {
                            // Answers are matched through contains and indexOf, that is
                            // ReportAnswer.equals; unmatched server answers are appended and
                            // trigger a reload.
                            ReportAnswer answer = new ReportAnswer(context, report.getServerId(), answerObject);

                            answersIds.add(answer.id);

                            if (!report.answers.contains(answer)) {

                                report.answers.add(answer);

                                needReload = true;

                                continue;
                            }

                            ReportAnswer curAnswer = report.answers.get(report.answers.indexOf(answer));

                            if (answer.images != null && answer.images.size() > 0) {

                                List<Long> imagesIds = new ArrayList<>();

                                for (int j = 0; j < answer.images.size(); j++) {

                                    imagesIds.add(answer.images.get(j).id);

                                    if (curAnswer.images.contains(answer.images.get(j))) {

                                        ReportImage curImage = curAnswer.images.get(curAnswer.images.indexOf(answer.images.get(j)));

                                        // A server image with the same URL as the stored one takes
                                        // over its local path, so the stored file is reused and
                                        // not downloaded again.
                                        if (!MAStringUtils.isEmpty(curImage.imageLocalPath) && curImage.imageUrl.equals(answer.images.get(j).imageUrl)) {
                                            answer.images.get(j).imageLocalPath = curImage.imageLocalPath;
                                        }
                                    }
                                }

                                // Stored images whose ids the server no longer sends are deleted.
                                for (int j = 0; j < curAnswer.images.size(); j++) {
                                    if (!imagesIds.contains(curAnswer.images.get(j).id)) {
                                        curAnswer.images.get(j).delete(context);
                                        needReload = true;
                                    }
                                }

                            } else if (curAnswer.images != null && curAnswer.images.size() > 0) {
                                for (int j = 0; j < curAnswer.images.size(); j++) {
                                    curAnswer.images.get(j).delete(context);
                                }
                                needReload = true;
                            }

                            // A reload is also flagged when the server answer has a geo object
                            // that the stored one lacks, or one with a different id.
                            if ((answer.geoObject != null && curAnswer.geoObject == null)
                                    || (answer.geoObject != null && curAnswer.geoObject != null &&
                                    answer.geoObject.getId() != curAnswer.geoObject.getId())) {
                                needReload = true;
                            }

                            report.answers.set(report.answers.indexOf(answer), answer);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Stored answers whose ids were not in the reply are deleted and removed, with i--
                // keeping the index on the next element; the rest are saved.
                if (report.answers != null) {
                    for (int i = 0; i < report.answers.size(); i++) {
                        if (!answersIds.contains(report.answers.get(i).id)) {
                            report.answers.get(i).delete(context);
                            report.answers.remove(i);

                            i--;

                            needReload = true;
                        }
                    }

                    for (int i = 0; i < report.answers.size(); i++) {
                        report.answers.get(i).saveToDB();
                    }
                }

                if(needReload){
                    extras = "updated_answers";
                }
            } else if (report.answers != null && report.answers.size() > 0) {
                for (int i = 0; i < report.answers.size(); i++) {
                    report.answers.get(i).delete(context);
                }
                report.answers = new ArrayList<>();
                extras = "updated_answers";
            }
        }
    }

    /**
     * Saves each report in list order.
     */
    private void saveReports(List<Report> reportList) {
        for (Report report : reportList) {
            report.saveToDB();
        }
    }

    /**
     * Posts to the main looper so the menu refresh and the callback always run on the UI thread,
     * whichever thread calls this.
     */
    private void finishOnMainThread() {
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (FORAppApplication.fragPresent != null) {
                    FORAppApplication.fragPresent.initMenu();
                }

                finish();
            }
        });
    }

    /**
     * With no callback set, the response is processed but nobody is notified.
     */
    private void finish() {

        if (requestCallBack != null) {
            requestCallBack.onApiRequestResult(this);
        }

    }
}
