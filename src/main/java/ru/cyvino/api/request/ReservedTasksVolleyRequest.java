/*
 * GET request without a body that sends caller-supplied headers and gives the server a longer
 * timeout than Volley's default.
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

public class ReservedTasksVolleyRequest extends JsonObjectRequest {
	public static final String TAG = "ReservedTasksVolleyRequest";
	private HashMap<String, String> headers;

	public ReservedTasksVolleyRequest(String url, Response.Listener<JSONObject> listener,
									  Response.ErrorListener errorListener, HashMap<String, String> headers) {
		super(Request.Method.GET, url, listener, errorListener);
		// Each attempt may take 60000 ms; one retry is allowed, and with a multiplier of 1.0 its
		// timeout grows to 60000 + 60000 = 120000 ms.
		setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
		this.headers = headers;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}

}
