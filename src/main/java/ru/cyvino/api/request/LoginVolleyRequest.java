/*
 * POST request that sends the given JSON object as its body along with caller-supplied headers.
 */
package ru.cyvino.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginVolleyRequest extends JsonObjectRequest {
	public static final String TAG = "LoginVolleyRequest";
	private HashMap<String, String> headers;

	public LoginVolleyRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, HashMap<String, String> headers, JSONObject jsonRequest) {
		// The body is the jsonRequest argument unchanged; a null object means no body is sent.
		super(Method.POST, url, jsonRequest, listener, errorListener);
		this.headers = headers;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Volley takes the request headers from here, so they are exactly the constructor's map.
		return headers;
	}

}
