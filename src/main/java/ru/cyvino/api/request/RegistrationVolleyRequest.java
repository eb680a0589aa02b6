/*
 * POST request that sends the JSONParams object as its body, with caller-supplied headers and
 * Volley's default retry settings.
 */
package ru.cyvino.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegistrationVolleyRequest extends JsonObjectRequest {
	public static final String TAG = "ReportsVolleyRequest";
	private HashMap<String, String> headers;

	public RegistrationVolleyRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, HashMap<String, String> headers, JSONObject JSONParams) {
		// The response body is parsed into a JSONObject and delivered to the listener.
		super(Method.POST, url, JSONParams, listener, errorListener);

		this.headers = headers;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}
}
