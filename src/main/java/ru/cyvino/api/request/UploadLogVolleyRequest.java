/*
 * Posts the params map as a JSON object body, sends the caller's headers, and passes the parsed
 * JSON reply to the listener. Its retry policy is set in the constructor instead of using Volley's
 * default.
 */
package ru.cyvino.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UploadLogVolleyRequest extends JsonObjectRequest {

    public static final String TAG = UploadLogVolleyRequest.class.getSimpleName();

    private HashMap<String, String> headers;

    public UploadLogVolleyRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, HashMap<String, String> headers, HashMap<String, String> params) {
        super(Request.Method.POST, url, new JSONObject(params), listener, errorListener);
        // The timeout is 60000 ms, with one retry and a backoff multiplier of 1.0. Volley's
        // DefaultRetryPolicy adds timeout × multiplier on each retry, so the retry waits 120000
        // ms.
        this.setRetryPolicy(
                new DefaultRetryPolicy(60000,
                        1,
                        1.0f));
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

}
