/*
 * JSON request whose HTTP method is chosen by the constructor overload: the five-argument form
 * sends GET, and both longer forms send PUT. In every case the JSON object is the body and the
 * caller's map supplies the headers.
 */
package ru.cyvino.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public class TicketsRequest extends JsonObjectRequest {

	private Map<String, String> headers;

	public TicketsRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Map<String, String> headers, JSONObject object) {
		// The object is passed as the body of a GET request.
		super(Request.Method.GET, url, object, listener, errorListener);
		this.headers = headers;
	}

	public TicketsRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Map<String, String> headers, JSONObject object, boolean put) {
		// Choosing this overload switches the method to PUT, with the object as the body.
		super(Request.Method.PUT, url, object, listener, errorListener);
		this.headers = headers;
	}

	public TicketsRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Map<String, String> headers, JSONObject object, boolean put, boolean params) {
		// Builds the same PUT request as the previous constructor, with the given object as the
		// body.
		super(Request.Method.PUT, url, object, listener, errorListener);
		this.headers = headers;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}

}
