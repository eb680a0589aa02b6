/*
 * GET request without a body that carries caller-supplied headers and hands the parsed JSON
 * response to the listener.
 */
package ru.cyvino.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnreserveTaskVolleyRequest extends JsonObjectRequest {
	public static final String TAG = "UnreserveTaskVolleyRequest";
	private HashMap<String, String> headers ;

	public UnreserveTaskVolleyRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, HashMap<String, String> headers) {
		// No JSON object and no retry policy are set, so the request has no body and uses Volley's
		// default timeout.
		super(Request.Method.GET, url, listener, errorListener);
		this.headers = headers;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}
}
