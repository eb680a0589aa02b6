/*
 * Posts the params map as a JSON object body with the caller's headers and passes the parsed JSON
 * reply to the listener.
 */
package ru.cyvino.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WithdrawalVolleyRequest extends JsonObjectRequest {

    public static final String TAG = WithdrawalVolleyRequest.class.getSimpleName();

    private HashMap<String, String> headers;

    public WithdrawalVolleyRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, HashMap<String, String> headers, HashMap<String, Object> params) {
        // The values are Objects, so JSONObject(Map) can carry numbers, booleans and nested maps
        // or lists, not only strings.
        super(Request.Method.POST, url, new JSONObject(params), listener, errorListener);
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
