/*
 * Image download that adds caller-supplied headers to Volley's ImageRequest, which decodes the
 * response into a Bitmap.
 */
package ru.cyvino.api.request;

import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

public class MAImageRequest extends ImageRequest {
	Map<String, String> headers;

	public MAImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig, Response.ErrorListener errorListener, Map<String, String> headers) {
		// maxWidth and maxHeight bound the decoded size and decodeConfig sets the pixel format;
		// ImageRequest itself applies both.
		super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
		this.headers = headers;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}

}
