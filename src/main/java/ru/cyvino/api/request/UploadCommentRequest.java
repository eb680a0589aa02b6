/*
 * Posts a comment through Volley as a multipart body and expects a JSON object in reply. The
 * constructor stores the text, the numeric ticket id and the image paths, then builds the
 * multipart entity once. Volley later calls getBodyContentType and getBody, which both read that
 * same entity. This keeps the boundary named in the content type equal to the one in the written
 * bytes.
 */
package ru.cyvino.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class UploadCommentRequest extends JsonObjectRequest {

    private MultipartEntity entity = new MultipartEntity();

    private HashMap<String, String> headers = new HashMap<String, String>();

    ArrayList<String> paths = new ArrayList<>();

    String text;

    long ticket;

    /**
     * buildMultipartEntity has to stay last, because it reads the text, ticket and paths fields
     * assigned just above it.
     */
    public UploadCommentRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, HashMap<String, String> headers, ArrayList<String> paths, String text, long ticket) {
        super(Request.Method.POST, url, listener, errorListener);
        this.headers = headers;
        this.paths = paths;

        this.text = text;
        this.ticket = ticket;
        buildMultipartEntity();
    }

    public void buildMultipartEntity() {
        try {
            Charset chars = Charset.forName("utf-8");
            entity.addPart("comment[value]", new StringBody(text, chars));
            // Concatenating with "" turns the long into its decimal text, so 42 is sent as "42".
            entity.addPart("comment[ticket_id]", new StringBody(ticket+"", chars));
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i).replace("file://","");
                File file = new File(path);
                entity.addPart("comment[images_attributes][][file]", new FileBody(file, null, "image/jpeg", null));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    /**
     * Serializes the whole entity into memory, and each FileBody reads its file from disk at this
     * point. A write failure is rethrown as IllegalStateException, so no partial body is returned.
     */
    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
            throw new IllegalStateException("Multipart body could not be written", e);
        }
        return bos.toByteArray();
    }

    /**
     * Returns the multipart type together with the entity's boundary. This replaces
     * JsonObjectRequest's JSON content type.
     */
    @Override
    public String getBodyContentType() {
        return entity.getContentType().getValue();
    }
}
