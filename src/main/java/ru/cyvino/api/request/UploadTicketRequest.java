/*
 * Posts comment text and optional JPEG images under ticket[comments_attributes] fields as a
 * multipart body through Volley and expects JSON back. The constructor creates the entity with the
 * given uuid as its boundary and UTF-8 as its charset, then fills it once. getBodyContentType and
 * getBody read that same entity, so the boundary in the header matches the body.
 */
package ru.cyvino.api.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class UploadTicketRequest extends JsonObjectRequest {

	private MultipartEntity entity;
	private HashMap<String, String> headers = new HashMap<String, String>();

	ArrayList<String> paths = new ArrayList<>();

	String text;
	boolean hasParts;

	public UploadTicketRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, HashMap<String, String> headers, ArrayList<String> paths, String text, String uuid) {
		super(Request.Method.POST, url, listener, errorListener);
		this.headers = headers;
		// A null paths argument keeps the empty list, so only the text part is added.
		if(paths != null) {
			this.paths = paths;
		}
		this.text = text;

		Charset chars = Charset.forName("utf-8");
		// In httpmime's MultipartEntity(mode, boundary, charset), a null mode falls back to the
		// library default, and the uuid becomes the boundary string.
		this.entity = new MultipartEntity(null, uuid, chars);
		buildMultipartEntity();
	}

	/**
	 * hasParts becomes true whenever at least one path is given, even if none of the files exist.
	 * Paths whose file is missing are skipped without notice. Any exception is printed and stops
	 * further parts.
	 */
	public void buildMultipartEntity() {
		try {
			Charset chars = Charset.forName("utf-8");
			entity.addPart("ticket[comments_attributes][][value]", new StringBody(text, chars));
			if(paths.size() > 0) {
				hasParts = true;
				for (int i = 0; i < paths.size(); i++) {
					String path = paths.get(i).replace("file://","");
					File file = new File(path);
					if(file.exists()) {
						entity.addPart("ticket[comments_attributes][][images_attributes][][file]", new FileBody(file, null, "image/jpeg", null));
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public String getBodyContentType() {
		return entity.getContentType().getValue();
	}

	@Override
	public byte[] getBody() {
		// The entity is written whole into memory, and any failure becomes an
		// IllegalStateException instead of a partial body.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			entity.writeTo(bos);
		}catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Multipart body could not be written", e);
		}
		return bos.toByteArray();
	}

}
