/*
 * POST request whose JSON body is built from a string map and whose headers are the map given by
 * the caller.
 */
package ru.cyvino.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppealVolleyRequest extends JsonObjectRequest {
	public static final String TAG = "AppealVolleyRequest";
	private HashMap<String, String> headers ;

	public AppealVolleyRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, HashMap<String, String> headers, HashMap<String, String> params) {
		// Each params entry becomes a string-valued field of the body; for example, a map holding
		// key "text" with value "hi" yields the body {"text":"hi"}.
		super(Request.Method.POST, url,new JSONObject(params), listener, errorListener);
		this.headers = headers;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Volley reads the request headers from this method, so the constructor's map decides
		// them.
		return headers;
	}
}
