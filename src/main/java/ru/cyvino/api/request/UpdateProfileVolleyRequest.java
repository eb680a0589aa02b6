/*
 * Sends a PUT through Volley's StringRequest and hands the reply to the listener as plain text.
 * The caller's header map becomes the request headers. Volley's default body encoding turns the
 * params map into the PUT body.
 */
package ru.cyvino.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class UpdateProfileVolleyRequest extends StringRequest {

    public static final String TAG = UpdateProfileVolleyRequest.class.getSimpleName();

    private HashMap<String, String> params;

    private HashMap<String, String> headers;

	public UpdateProfileVolleyRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, HashMap<String, String> headers, HashMap<String, String> params) {
		super(Request.Method.PUT, url, listener, errorListener);
        this.headers = headers;
        this.params = params;
	}

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    /**
     * Volley's base getBody calls this and URL-encodes each entry as key=value pairs joined by
     * "&". If this returns null or an empty map, no body is sent.
     */
    @Override
    public HashMap<String,String> getParams(){
        return params;
    }

}
