/*
 * Issues a GET to a url the caller builds in full, including any query, attaches the caller's
 * headers, and parses the reply as a JSON object.
 */
package ru.cyvino.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class YandexGeoCoderVolleyRequest extends JsonObjectRequest {

    public static final String TAG = YandexGeoCoderVolleyRequest.class.getSimpleName();

    private HashMap<String, String> headers;

    public YandexGeoCoderVolleyRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, HashMap<String, String> headers) {
        // No JSON argument is passed, so the GET carries no body.
        super(Request.Method.GET, url, listener, errorListener);
        this.headers = headers;
    }

    /**
     * The caller's map is returned unchanged as the request headers.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

}
