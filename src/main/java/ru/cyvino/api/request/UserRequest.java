/*
 * Sends a PUT whose body is a JSON object built by the caller and attaches the caller's header
 * map. The reply reaches the listener as a JSONObject.
 */
package ru.cyvino.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserRequest extends JsonObjectRequest {

    public static final String TAG = UserRequest.class.getSimpleName();

    private HashMap<String, String> headers;

    public UserRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, JSONObject data, HashMap<String, String> headers) {
		super(Request.Method.PUT, url, data, listener, errorListener);
        this.headers = headers;
	}

    /**
     * The caller's map is returned as given, in place of Volley's default empty header map.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

}
