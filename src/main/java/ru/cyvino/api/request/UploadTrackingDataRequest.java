/*
 * Posts a JSONObject built by the caller as the body, sends the caller's headers, and passes the
 * parsed JSON reply to the listener. TAG is a fixed string rather than this class's simple name.
 */
package ru.cyvino.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public class UploadTrackingDataRequest extends JsonObjectRequest {

    public static final String TAG = "GeoTasksVolleyRequest";

    /**
     * Typed as Map, so any Map implementation is accepted and returned unchanged from getHeaders.
     */
    private Map<String, String> headers;

    public UploadTrackingDataRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Map<String, String> headers, JSONObject data) {
        super(Request.Method.POST, url, data, listener, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }
}
