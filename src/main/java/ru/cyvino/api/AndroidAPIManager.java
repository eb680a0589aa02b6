package ru.cyvino.api;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.FORAppApplication;
import ru.cyvino.PushController;
import ru.cyvino.TaskListSettings;
import ru.cyvino.User;
import ru.cyvino.api.request.AllTasksRequest;
import ru.cyvino.api.request.AnnouncementRequest;
import ru.cyvino.api.request.GeoTasksVolleyRequest;
import ru.cyvino.api.request.LoginVolleyRequest;
import ru.cyvino.api.request.LogoutVolleyRequest;
import ru.cyvino.api.request.NoGeoTasksVolleyRequest;
import ru.cyvino.api.request.RegistrationVolleyRequest;
import ru.cyvino.api.request.ReportsVolleyRequest;
import ru.cyvino.api.request.ReserveTaskVolleyRequest;
import ru.cyvino.api.request.ReservedTasksVolleyRequest;
import ru.cyvino.api.request.ResetPasswordVolleyRequest;
import ru.cyvino.api.request.TaskVolleyRequest;
import ru.cyvino.api.request.TicketsRequest;
import ru.cyvino.api.request.UnreserveTaskVolleyRequest;
import ru.cyvino.api.request.UpdateProfileVolleyRequest;
import ru.cyvino.api.request.UploadCommentRequest;
import ru.cyvino.api.request.UploadLogVolleyRequest;
import ru.cyvino.api.request.UploadMultipartReportRequest;
import ru.cyvino.api.request.UploadMultipartRequest;
import ru.cyvino.api.request.UploadTicketRequest;
import ru.cyvino.api.request.UploadTrackingDataRequest;
import ru.cyvino.api.request.WithdrawalListVolleyRequest;
import ru.cyvino.api.request.WithdrawalVolleyRequest;
import ru.cyvino.api.request.YandexGeoCoderVolleyRequest;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.model.Report;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.MapProvider;

/**
 * The app's client of its backend. Every method builds its request class, sends it through the
 * application's Volley queue and hands the result, as an AndroidApiVolleyResponse of the method's
 * type, to the callback given to the method or else to the one set at the time the answer arrives.
 * Paths are those of {@link #API} under SERVER (the base_url of the instance config); the
 * instance config address and the geocoder addresses are settings in the default preferences.
 */
public class AndroidAPIManager {

    public static final String INSTANCE_CONFIG_URL = "instance_config_url";
    public static final String YANDEX_GEOCODER_URL = "yandex_geocoder_url";
    public static final String GOOGLE_GEOCODER_URL = "google_geocoder_url";
    public static final String DEFAULT_INSTANCE_CONFIG_URL = "https://app-host.example/api/v1/instance";
    public static final String DEFAULT_YANDEX_GEOCODER_URL = "https://geocoder.app-host.example/yandex/1.x/";
    public static final String DEFAULT_GOOGLE_GEOCODER_URL = "https://geocoder.app-host.example/google/maps/api/geocode/json";

    public static final String API = "/api/v1";
    public static final String TOKEN_HEADER = "X-Authentication-Token";

    /**
     * Base address of the app's server, without a trailing slash; "" until an instance is set.
     */
    public static String SERVER = "";

    private static AndroidAPIManager instance;

    private RequestCallBack requestCallBack;

    private AndroidAPIManager() {
    }

    /**
     * The context is not kept: requests use the application, which exists before any activity
     * (an activity's field initialiser and a detached fragment's null activity both land here).
     */
    public static synchronized AndroidAPIManager getInstance(Context context) {
        if (instance == null) {
            instance = new AndroidAPIManager();
        }
        // A process started by a service never passes through StartActivity, which sets SERVER.
        if (SERVER.isEmpty()) {
            setServer(PreferenceManager.getDefaultSharedPreferences(app()).getString("base_url", ""));
        }
        return instance;
    }

    public static void setServer(String url) {
        String server = url == null ? "" : url.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        SERVER = server;
    }

    public void setRequestCallBack(RequestCallBack requestCallBack) {
        this.requestCallBack = requestCallBack;
    }

    // -------------------- user --------------------

    public void loginRequest(String username, String password) {
        JSONObject body = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("phone", username);
            user.put("password", password);
            body.put("user", user);
            body.put("device", device());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Result result = new Result(4, null);
        send(new LoginVolleyRequest(api("/sessions"), result, result, headers(false), body));
    }

    public void register(String phone, String firstName, String lastName, int sex, String birthday, String email, String comment) {
        JSONObject body = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("phone", phone);
            user.put("first_name", firstName);
            user.put("last_name", lastName);
            user.put("sex", sex);
            user.put("birthday", birthday);
            user.put("email", email);
            user.put("comment", comment);
            body.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Result result = new Result(10, null);
        send(new RegistrationVolleyRequest(api("/users"), result, result, headers(false), body));
    }

    /**
     * A null code asks for a code by SMS; with the code the server sends a new password.
     */
    public void resetPassword(String phone, String code) {
        String url = api("/password_resets?phone=" + encode(phone)) + (code == null ? "" : "&code=" + encode(code));
        Result result = new Result(11, null);
        send(new ResetPasswordVolleyRequest(url, result, result, headers(false)));
    }

    public void getProfile(RequestCallBack callBack) {
        getProfile(callBack, false);
    }

    /**
     * With test set the answer only reaches the callback; the user is not saved.
     */
    public void getProfile(RequestCallBack callBack, boolean test) {
        Result result = new Result(8, callBack);
        result.extras = test ? "test" : null;
        send(new GetRequest(api("/profile"), result, headers(true)));
    }

    public void updateProfile(String firstName, String lastName, String phone, String email, int sex, Date birthday) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user[first_name]", firstName);
        params.put("user[last_name]", lastName);
        params.put("user[phone]", phone);
        params.put("user[email]", email);
        params.put("user[sex]", String.valueOf(sex));
        params.put("user[birthday]", birthday == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(birthday));
        final Result result = new Result(18, null);
        send(new UpdateProfileVolleyRequest(api("/profile"), new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                result.deliver(new AndroidApiVolleyResponse(18, body, app()), null);
            }
        }, result, headers(true), params));
    }

    public void logout() {
        Result result = new Result(19, null);
        send(new LogoutVolleyRequest(api("/sessions"), result, result, headers(true)));
    }

    /**
     * Type -1 while no server is set (first install: the instance_config_url setting), else -2
     * (the set server's config). A non-empty url, such as a redirect target, is used as it is.
     */
    public void getInstanceConfig(RequestCallBack callBack, String url) {
        int type = SERVER.isEmpty() ? -1 : -2;
        if (MAStringUtils.isEmpty(url)) {
            url = type == -1 ? setting(INSTANCE_CONFIG_URL, DEFAULT_INSTANCE_CONFIG_URL) : api("/instance");
        }
        send(new GetRequest(url, new Result(type, callBack), headers(false)));
    }

    public void getAnnouncements(RequestCallBack callBack) {
        Result result = new Result(22, callBack);
        send(new AnnouncementRequest(api("/announcements"), result, result, null, headers(true)));
    }

    // -------------------- tasks --------------------

    /**
     * Sends the update times of every stored task and its scenario; the server answers with the
     * tasks that changed in full and the others by id.
     */
    public void getAllTasks() {
        Context app = app();
        JSONObject body = new JSONObject();
        try {
            JSONObject tasks = new JSONObject();
            for (Map.Entry<Long, JSONObject> entry : DatabaseUtils.getTaskIdsAndJsonObjects(app).entrySet()) {
                tasks.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            body.put("tasks", tasks);
            body.put("lat", TaskListSettings.getLat(app));
            body.put("lng", TaskListSettings.getLon(app));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Result result = new Result(23, null);
        send(new AllTasksRequest(api("/tasks/sync"), body, result, result, headers(true)));
    }

    public void getScenario(long taskId) {
        Result result = new Result(24, null);
        send(new TaskVolleyRequest(app(), api("/tasks/" + taskId + "/scenario"), result, result, headers(true)));
    }

    public void getReservedTasks() {
        Result result = new Result(0, null);
        send(new ReservedTasksVolleyRequest(api("/tasks/reserved"), result, result, headers(true)));
    }

    public void getGeoTasks(double lat, double lon, int page, int perPage) {
        Result result = new Result(1, null);
        result.page = page;
        send(new GeoTasksVolleyRequest(api("/tasks/geo?lat=" + lat + "&lng=" + lon + "&page=" + page + "&per_page=" + perPage),
                result, result, headers(true)));
    }

    public void getNoGeoTasks(int page, int perPage) {
        Result result = new Result(2, null);
        result.page = page;
        send(new NoGeoTasksVolleyRequest(api("/tasks/no_geo?page=" + page + "&per_page=" + perPage), result, result, headers(true)));
    }

    /**
     * Mode 0 answers as type 5 (a task named by a push), any other mode as type 6. The push
     * message and the task id travel with the answer.
     */
    public void getTask(long taskId, int mode, String message, RequestCallBack callBack) {
        Result result = new Result(mode == 0 ? 5 : 6, callBack);
        result.message = message;
        result.object = Long.valueOf(taskId);
        send(new TaskVolleyRequest(app(), api("/tasks/" + taskId), result, result, headers(true)));
    }

    public void reserveTask(long taskId) {
        Result result = new Result(6, null);
        send(new ReserveTaskVolleyRequest(app(), api("/tasks/" + taskId + "/reserve"), result, result, headers(true)));
    }

    public void unreserveTask(long taskId) {
        Result result = new Result(7, null);
        send(new UnreserveTaskVolleyRequest(api("/tasks/" + taskId + "/unreserve"), result, result, headers(true)));
    }

    // -------------------- reports --------------------

    public void getReports(int page, int perPage) {
        Result result = new Result(3, null);
        result.page = page;
        send(new ReportsVolleyRequest(api("/reports?page=" + page + "&per_page=" + perPage), result, result, headers(true)));
    }

    /**
     * The answer carries the local report id in its extras, where the parser looks for it.
     */
    public void getReportAnswers(Report report) {
        Result result = new Result(30, null);
        result.extras = String.valueOf(report.getId());
        send(new ReportsVolleyRequest(api("/reports/" + report.getServerId()), result, result, headers(true)));
    }

    /**
     * The result goes to the callback set at the time it arrives.
     */
    public void uploadReport(long taskId, File zip, long reportId, String uuid, UploadMultipartRequest.MultipartProgressListener listener) {
        Context app = app();
        new UploadMultipartReportRequest(User.getInstance().getUserToken(app), api("/reports"), zip, taskId, reportId, uuid, app,
                listener, new RequestCallBack() {
            @Override
            public void onApiRequestResult(AndroidApiVolleyResponse result) {
                if (requestCallBack != null) {
                    requestCallBack.onApiRequestResult(result);
                }
            }
        }).execute();
    }

    // -------------------- money --------------------

    public void getWithdrawalsList() {
        Result result = new Result(15, null);
        send(new WithdrawalListVolleyRequest(api("/withdrawals"), result, result, headers(true)));
    }

    public void withdraw(int amount, String method) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("amount", amount);
        params.put("pay_method", method);
        Result result = new Result(14, null);
        send(new WithdrawalVolleyRequest(api("/withdrawals"), result, result, headers(true), params));
    }

    // -------------------- helpdesk --------------------

    public void getTickets(int page, int perPage) {
        Result result = new Result(25, null);
        result.page = page;
        send(new TicketsRequest(api("/tickets?page=" + page + "&per_page=" + perPage), result, result, headers(true), null));
    }

    /**
     * Without comments only the ticket and the unread count are taken from the answer.
     */
    public void getTicket(long ticketId, boolean withComments) {
        Result result = new Result(27, null);
        result.extras = withComments ? null : "ticket_only";
        send(new TicketsRequest(api("/tickets/" + ticketId + (withComments ? "?with_comments=true" : "")), result, result, headers(true), null));
    }

    public void сloseTicket(long ticketId) {
        JSONObject body = new JSONObject();
        try {
            body.put("ticket", new JSONObject().put("state", "closed"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Result result = new Result(29, null);
        send(new TicketsRequest(api("/tickets/" + ticketId), result, result, headers(true), body, true));
    }

    public void createNewTicket(String text, ArrayList<String> paths) {
        String boundary = UUID.randomUUID().toString();
        Result result = new Result(26, null);
        send(new UploadTicketRequest(api("/tickets"), result, result, headers(true), paths, text, boundary));
    }

    public void addNewComment(String text, ArrayList<String> paths, long ticketId) {
        Result result = new Result(28, null);
        send(new UploadCommentRequest(api("/comments"), result, result, headers(true), paths, text, ticketId));
    }

    // -------------------- device data --------------------

    public void uploadTrackingData(JSONObject data, RequestCallBack callBack) {
        Result result = new Result(20, callBack);
        send(new UploadTrackingDataRequest(api("/tracking"), result, result, headers(true), data));
    }

    public void uploadLog(String log, RequestCallBack callBack) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("log", log);
        params.put("device_uuid", deviceUuid());
        params.put("app_version", User.getAppVersion(app()));
        Result result = new Result(16, callBack);
        send(new UploadLogVolleyRequest(api("/logs"), result, result, headers(true), params));
    }

    // -------------------- geocoders (outside services: no token) --------------------

    public void yandexGeoCoderRequest(double lat, double lon) {
        String url = setting(YANDEX_GEOCODER_URL, DEFAULT_YANDEX_GEOCODER_URL) + "?apikey=" + MapProvider.YANDEX_GEOCODER_KEY
                + "&format=json&geocode=" + lon + "," + lat + "&lang=" + language();
        Result result = new Result(17, null);
        result.external = true;
        send(new YandexGeoCoderVolleyRequest(url, result, result, new HashMap<String, String>()));
    }

    public void googleGeoCoderRequest(double lat, double lon) {
        String key = app().getSharedPreferences(AndroidApiVolleyResponse.LASTUSERPREFS, 0).getString("server_key", "");
        String url = setting(GOOGLE_GEOCODER_URL, DEFAULT_GOOGLE_GEOCODER_URL) + "?latlng=" + lat + "," + lon
                + "&key=" + encode(key) + "&language=" + language().substring(0, 2);
        Result result = new Result(21, null);
        result.external = true;
        send(new GetRequest(url, result, new HashMap<String, String>()));
    }

    // -------------------- plumbing --------------------

    private static Context app() {
        return FORAppApplication.getInstance();
    }

    private static String api(String path) {
        return SERVER + API + path;
    }

    private static String setting(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(app()).getString(key, defaultValue);
    }

    private static String language() {
        String language = app().getSharedPreferences(AndroidApiVolleyResponse.LASTUSERPREFS, 0).getString("language_preference", "ru_RU");
        return language.length() < 2 ? "ru_RU" : language;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Built when the request is made: a logout wipes the token right after it asks the server.
     */
    private static HashMap<String, String> headers(boolean withToken) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        if (withToken) {
            headers.put(TOKEN_HEADER, User.getInstance().getUserToken(app()));
        }
        return headers;
    }

    /**
     * The device's uuid, kept in its preferences; the one saved on external storage, or a new one,
     * when it has none yet.
     */
    private static String deviceUuid() {
        String uuid = User.getInstance().getDeviceUUID(app());
        if (MAStringUtils.isEmpty(uuid)) {
            uuid = User.getInstance().getLocalSavedUUID();
            if (MAStringUtils.isEmpty(uuid)) {
                uuid = User.getInstance().generateDeviceUUID(app());
            }
            app().getSharedPreferences("forappdeviceid", Context.MODE_PRIVATE).edit().putString("forappid", uuid).commit();
        }
        return uuid;
    }

    private static JSONObject device() throws JSONException {
        Context app = app();
        JSONObject device = new JSONObject();
        device.put("uuid", deviceUuid());
        device.put("platform", User.getInstance().getPlatform());
        device.put("model", User.getPhoneModel());
        device.put("os_version", User.getOSVersion());
        device.put("app_version", User.getAppVersion(app));
        device.put("screen", User.getPhoneDimensions(app));
        device.put("push_token", PushController.getInstance(app).getPushToken());
        return device;
    }

    private static void send(Request<?> request) {
        request.setShouldCache(false);
        FORAppApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * GET of a JSON object with the given headers, for the calls that have no request class.
     */
    private static class GetRequest extends JsonObjectRequest {
        private final Map<String, String> headers;

        GetRequest(String url, Result result, Map<String, String> headers) {
            super(Request.Method.GET, url, result, result);
            this.headers = headers;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return headers;
        }
    }

    /**
     * Turns one request's answer or error into its AndroidApiVolleyResponse and hands it on.
     */
    private class Result implements Response.Listener<JSONObject>, Response.ErrorListener {
        final int type;
        final RequestCallBack callBack;
        int page = -1;
        /** extras of a successful answer */
        String extras;
        String message;
        Object object;
        /** a geocoder: its 401 and 403 must not log the user out */
        boolean external;

        Result(int type, RequestCallBack callBack) {
            this.type = type;
            this.callBack = callBack;
        }

        @Override
        public void onResponse(JSONObject json) {
            deliver(page < 0 ? new AndroidApiVolleyResponse(type, json, app())
                    : new AndroidApiVolleyResponse(type, json, app(), page), extras);
        }

        /**
         * The codes the callers test: 777 timeout, 666 no connection, 998 another network failure,
         * 999 an unreadable answer, else the server's status with its body (or a redirect's
         * target) in the extras.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            int code;
            String text = AndroidApiVolleyResponse.CONNECTION_ERROR;
            String body = "";
            if (error instanceof TimeoutError) {
                code = ResponseStatus.CODE_TIMEOUT;
            } else if (error instanceof NoConnectionError) {
                code = ResponseStatus.CODE_NO_CONNECTION;
            } else if (error.networkResponse != null) {
                code = error.networkResponse.statusCode;
                text = AndroidApiVolleyResponse.SERVER_ERROR;
                if (code == 301 || code == 302) {
                    body = error.networkResponse.headers == null ? null : error.networkResponse.headers.get("Location");
                } else if (error.networkResponse.data != null) {
                    body = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                }
                if (external && ResponseStatus.isUnauthorized(code)) {
                    code = ResponseStatus.CODE_UNKNOWN_ERROR;
                }
            } else if (error instanceof ParseError) {
                code = ResponseStatus.CODE_UNKNOWN_ERROR;
                text = AndroidApiVolleyResponse.PARSE_ERROR;
            } else if (error instanceof NetworkError) {
                code = ResponseStatus.CODE_BAD_CONNECTION;
            } else {
                code = ResponseStatus.CODE_UNKNOWN_ERROR;
                text = AndroidApiVolleyResponse.SERVER_ERROR;
            }
            AndroidApiVolleyResponse response = new AndroidApiVolleyResponse(type, code, text, app());
            if (page >= 0) {
                response.setPage(page);
            }
            deliver(response, body == null ? "" : body);
        }

        void deliver(AndroidApiVolleyResponse response, String extras) {
            response.setExtras(extras);
            if (message != null) {
                response.setMessage(message);
            }
            response.multiPurposeObject = object;
            response.processResponse(callBack != null ? callBack : requestCallBack);
        }
    }
}
