/*
 * Posts a file, a task id string and a uuid through Volley as a multipart body and expects a JSON
 * object back. The constructor builds the entity once, and getBodyContentType and getBody both
 * read it. getBody serializes the whole body into memory and can pass it through
 * CountingOutputStream to feed a MultipartProgressListener. The listener interface and the
 * counting stream are nested here and are also used by UploadMultipartReportRequest.
 */
package ru.cyvino.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Кастомный POST для возможности чтения потока и указания прогрессбара
 */
public class UploadMultipartRequest extends JsonObjectRequest {

    public static final String TAG = UploadMultipartRequest.class.getSimpleName();
	private static final String FILE_PART_NAME = "report[source]";
    private static final String STRING_PART_NAME = "report[task_id]";
    private static final String UUID_PART_NAME = "report[uuid]";
    /**
     * Read only when getBody runs, so it must be set before Volley performs the request. When it
     * is null, no progress is reported.
     */
    public MultipartProgressListener multipartProgressListener;

	private final File mFilePart;
	private final String mStringPart;
	private final String mUUIDPart;

	private MultipartEntity entity = new MultipartEntity();

	private HashMap<String, String> headers = new HashMap<String, String>();

    private long fileLength = 0L;

	public UploadMultipartRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, HashMap<String, String> headers,
			File file, String stringPart, String mUUIDPart) {
		super(Request.Method.POST, url, listener, errorListener);

		mFilePart = file;
		mStringPart = stringPart;
        this.mUUIDPart = mUUIDPart;
		fileLength = file.length();
		this.headers = headers;
		buildMultipartEntity();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}

	/**
	 * Adds the file part first, and FileBody without a type uses application/octet-stream. The two
	 * text parts follow, each in its own try, so an encoding failure drops only that part and is
	 * logged.
	 */
	private void buildMultipartEntity() {
		entity.addPart(FILE_PART_NAME, new FileBody(mFilePart));
		try {
			entity.addPart(STRING_PART_NAME, new StringBody(mStringPart));
		} catch (UnsupportedEncodingException e) {
			VolleyLog.e("UnsupportedEncodingException");
		}
        try {
            entity.addPart(UUID_PART_NAME, new StringBody(mUUIDPart));
        } catch (UnsupportedEncodingException e) {
            VolleyLog.e("UnsupportedEncodingException");
        }
	}

	@Override
	public String getBodyContentType() {
		return entity.getContentType().getValue();
	}

	@Override
	public byte[] getBody() {
		// Progress here counts bytes copied into the in-memory buffer, measured against
		// entity.getContentLength(). A write failure becomes an IllegalStateException.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			if (multipartProgressListener == null)
				entity.writeTo(bos);
			else{
                entity.writeTo(new CountingOutputStream(bos, entity.getContentLength(), multipartProgressListener));
            }
		} catch (IOException e) {
			VolleyLog.e("IOException writing to ByteArrayOutputStream");
			throw new IllegalStateException("Failed to write multipart entity", e);
		}
		return bos.toByteArray();
	}

	/**
	 * num is the byte count so far, progress is a whole percent of contentLength, and
	 * contentLength is the total the counting stream was given.
	 */
	public static interface MultipartProgressListener {
		void transferred(long num, int progress, long contentLength);
	}

    public static class CountingOutputStream extends FilterOutputStream {

        private long transferred;
        private long contentLength;
        private final MultipartProgressListener progListener;

        public CountingOutputStream(final OutputStream out, final long contentLength, MultipartProgressListener progListener) {
            super(out);
            this.contentLength = contentLength;
            this.progListener = progListener;
            this.transferred = 0;
        }

        /**
         * Writes the chunk through in one call instead of FilterOutputStream's byte-by-byte
         * default. Multiplying first makes 750 of 3000 bytes give 100 × 750 / 3000 = 25 rather
         * than 0. Without a listener, nothing is counted.
         */
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
	        if(progListener!=null) {
		        transferred += length;
		        progListener.transferred(transferred, (int) (100L * transferred / contentLength), contentLength);
	        }
        }

        /**
         * Counts one byte on each call.
         */
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
	        if(progListener!=null) {
		        transferred++;
		        progListener.transferred(transferred, (int) (100L * transferred / contentLength), contentLength);
	        }
        }
    }

}
