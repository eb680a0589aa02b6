/*
 * GET request with a custom retry policy whose headers come entirely from the map given to the
 * constructor.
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

public class AnnouncementRequest extends JsonObjectRequest {
	public static final String TAG = "AnnouncementRequest";
	private HashMap<String, String> headers;



	public AnnouncementRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, JSONObject object, HashMap<String, String> headers) {
		// The given JSON object is passed on as the request body even though the method is GET.
		super(Request.Method.GET, url, object, listener, errorListener);
		// Allows 60000 ms per attempt and one retry; with a multiplier of 1.0 the retry's timeout
		// doubles to 120000 ms.
		setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
		this.headers = headers;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}

}
