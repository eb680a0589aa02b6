/*
 * GET request that sends caller headers and turns an OutOfMemoryError during JSON parsing into a
 * ParseError for the error listener. The context is kept only to show a toast in that case;
 * otherwise parsing is left to JsonObjectRequest.
 */
package ru.cyvino.api.request;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TaskVolleyRequest extends JsonObjectRequest {
	public static final String TAG = "TaskVolleyRequest";
	private HashMap<String, String> headers ;
	private Context context;
	public TaskVolleyRequest(Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, HashMap<String, String> headers) {
		super(Request.Method.GET, url, listener, errorListener);

		this.headers = headers;
		this.context = context;
	}
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// On the normal path the superclass decodes the body and parses it into a JSONObject.
			return super.parseNetworkResponse(response);
		} catch (OutOfMemoryError e) {
			// Catching the error here keeps it from propagating; a toast is shown to the user and
			// the request ends as a ParseError.
			Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
			return Response.error(new ParseError());
		}
	}
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}

}
