/*
 * POST request built without a JSON body, so any data must travel in the URL or the caller's
 * headers.
 */
package ru.cyvino.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResetPasswordVolleyRequest extends JsonObjectRequest {
	public static final String TAG = "ReportsVolleyRequest";
	private HashMap<String, String> headers;

	public ResetPasswordVolleyRequest(String url, Response.Listener<JSONObject> listener,
									  Response.ErrorListener errorListener, HashMap<String, String> headers) {
		// The constructor without a JSON object is used, so the POST has no body.
		super(Request.Method.POST, url, listener, errorListener);

		this.headers = headers;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}
}
