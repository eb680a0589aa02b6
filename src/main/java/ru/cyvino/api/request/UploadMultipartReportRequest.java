/*
 * Uploads a report file as a multipart POST over Apache HttpClient inside an AsyncTask, not
 * through Volley. The file is sent together with its task id, its uuid and a prepared-at time.
 * doInBackground runs sendFileToServerApache off the main thread, which leaves the HTTP status in
 * code and failure flags in fields. onPostExecute then reads those fields and the returned text on
 * the main thread, decides whether the upload succeeded, and hands one AndroidApiVolleyResponse to
 * the callback. Progress goes to the listener as the body is written to the connection. All
 * instances share one HttpClient held in a static field.
 */
package ru.cyvino.api.request;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.VolleyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.utils.DateTimeUtil;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;

/**
 * Отправка отчёта multipart POST-запросом с отслеживанием прогресса
 */
public class UploadMultipartReportRequest extends AsyncTask<Void, Void, String> {

    private static final String FILE_PART_NAME = "report[source]";
    private static final String STRING_PART_NAME = "report[task_id]";
    public UploadMultipartRequest.MultipartProgressListener multipartProgressListener;
    private static final String UUID_PART_NAME = "report[uuid]";
    private static final String PREPARED_AT = "report[prepared_at]";
    Context context;
    MultipartEntity entity;
    String token;
    String url;
    File mFilePart;
    String mStringPart;
    String mUUIDPart;
    long fileLength;
    /**
     * Starts as CODE_NO_CONNECTION, so a failure before any response arrives keeps that code. A
     * missing file is one such case. The field is volatile because it is written on the background
     * thread and read in onPostExecute.
     */
    volatile int code = ResponseStatus.CODE_NO_CONNECTION;
    long reportId;
    RequestCallBack callback;
    /**
     * Set during the upload when the client reports a NonRepeatableRequestException or an SSL
     * handshake fails. onPostExecute turns either flag into response extras.
     */
    boolean repeatableException, sslException;
    /**
     * Created on the first upload and reused by every later instance.
     */
    static HttpClient client;
    /**
     * stringPart, the task id, is kept as its decimal text. The file's length is read once here
     * and later serves as the progress total. File.length gives 0 for a file that does not exist.
     */
    public UploadMultipartReportRequest(String token, String url, File mFilePart, long stringPart, long reportId, String mUUIDPart, Context context, UploadMultipartRequest.MultipartProgressListener multipartProgressListener, RequestCallBack callBack) {
        super();
        this.token = token;
        this.url = url;
        this.mFilePart = mFilePart;
        mStringPart = stringPart + "";
        this.reportId = reportId;
        this.mUUIDPart = mUUIDPart;
        this.fileLength = mFilePart.length();
        this.context = context;
        this.multipartProgressListener = multipartProgressListener;
        this.callback = callBack;
    }

    /**
     * Passes bytes through to the wrapped stream. When a listener is present, it reports the
     * running byte count and a whole percentage of contentLength after each write.
     */
    public static class CountingOutputStream extends FilterOutputStream {

        private long transferred;
        private long contentLength;
        private final UploadMultipartRequest.MultipartProgressListener progListener;

        public CountingOutputStream(final OutputStream out, final long contentLength, UploadMultipartRequest.MultipartProgressListener progListener) {
            super(out);
            this.contentLength = contentLength;
            this.progListener = progListener;
            this.transferred = 0;
        }

        /**
         * Overriding the array form writes each chunk through in one call. FilterOutputStream's
         * default would split the chunk into single-byte writes. Multiplying before dividing makes
         * 512 of 2048 bytes give 100 × 512 / 2048 = 25 rather than 0.
         */
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            if (progListener != null) {
                transferred += length;
                progListener.transferred(transferred, (int) (100L * transferred / contentLength), contentLength);
            }
        }

        /**
         * The single-byte path advances the count by one on each call.
         */
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            if (progListener != null) {
                transferred++;
                progListener.transferred(transferred, (int) (100L * transferred / contentLength), contentLength);
            }
        }
    }

    /**
     * Builds and executes the POST and returns the first line of the response body, whatever the
     * status. Any caught failure returns the empty string instead, and the outcome is left in code
     * and the two flags.
     */
    public String sendFileToServerApache() {
        String responseBody = "";
        String urlString = url;
        if(client==null){
            client = new DefaultHttpClient();
        }
        HttpPost post = new HttpPost(urlString);
        post.addHeader("X-Authentication-Token", token);
        InputStream inputStream = null;
        try {
            // Wrapping the stream the client writes to makes progress follow bytes handed to the
            // connection, measured against fileLength.
            entity = new MultipartEntity() {
                @Override
                public void writeTo(OutputStream outstream) throws IOException {
                    super.writeTo(new CountingOutputStream(outstream, fileLength, multipartProgressListener));
                }
            };
            // The file goes in as an InputStreamBody, which can be read only once. If the client
            // tries to resend the body, it fails with the NonRepeatableRequestException handled
            // below.
            inputStream = new FileInputStream(mFilePart);
            InputStreamBody inputStreamBody = new InputStreamBody(inputStream, "application/octet-stream", mFilePart.getName());
            entity.addPart(FILE_PART_NAME, inputStreamBody);
            try {
                // Each text part has its own try, so an encoding failure drops only that part and
                // is just logged.
                StringBody stringBody = new StringBody(mStringPart);
                entity.addPart(STRING_PART_NAME, stringBody);
            } catch (UnsupportedEncodingException e) {
                VolleyLog.e("UnsupportedEncodingException");
            }
            try {
                StringBody stringBody = new StringBody(mUUIDPart);
                entity.addPart(UUID_PART_NAME, stringBody);
            } catch (UnsupportedEncodingException e) {
                VolleyLog.e("UnsupportedEncodingException");
            }
            try {
                // The prepared-at value is taken when the upload is built, not when the object is
                // constructed.
                StringBody stringBody = new StringBody(DateTimeUtil.getTimeWithZone());
                entity.addPart(PREPARED_AT, stringBody);
            } catch (UnsupportedEncodingException e) {
                VolleyLog.e("UnsupportedEncodingException");
            }
            post.setEntity(entity);
            try {
                // The status is stored before the body is read, so onPostExecute sees it even if
                // reading the reply fails afterwards.
                HttpResponse reponse = client.execute(post);
                code = reponse.getStatusLine().getStatusCode();
                MALogger.df("Report id "+reportId+" for task "+mStringPart+" sent to server with response code "+code);
                BufferedReader r = new BufferedReader(new InputStreamReader(reponse.getEntity().getContent(), "UTF-8"));
                // читается только первая строка ответа
                String result = r.readLine();
                r.close();
                return result;
            }catch (SSLHandshakeException e){
                sslException = true;
                code = ResponseStatus.CODE_UNKNOWN_ERROR;
            }
        } catch (ClientProtocolException e) {
            // A NonRepeatableRequestException cause means the client needed to resend the already
            // consumed file stream. It is flagged rather than logged, and onPostExecute marks the
            // response "repeat".
            if(e.getCause()!=null && e.getCause() instanceof NonRepeatableRequestException){
                repeatableException = true;
            }else {
                MALogger.df("Exception uploading report id "+reportId+" for task "+mStringPart);
                MALogger.logException(e);
            }
        } catch (Exception e) {
            MALogger.df("Exception uploading report id "+reportId+" for task "+mStringPart);
            MALogger.logException(e);
        } finally {
            // Runs on every path, including the early return, so the file stream is always closed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return responseBody;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return sendFileToServerApache();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        boolean success = false;
        JSONObject data = null;
        try {
            if(ResponseStatus.isSuccess(code)){
                if(!MAStringUtils.isEmpty(s)){
                    data = new JSONObject(s);
                    if(data.has("report"))
                        success = true;
                    else
                        success = false;
                }
            }else if(s!=null&&code==ResponseStatus.CODE_WRONG_PARAMS&&s.contains("uuid")&&s.contains("taken")){
                // отчёт с таким uuid уже загружен
                success = true;
            }
        }catch (Exception e){}
        AndroidApiVolleyResponse response = null;
        if (success) {
            // In the uuid route, data is still null, so the response carries no data object. The
            // extras record report_id and zip_path, the file's path, for the callback.
            response = new AndroidApiVolleyResponse(12, data, context);
            try {
                JSONObject
                        dataToExtras = new JSONObject();
                dataToExtras.put("report_id", reportId);
                dataToExtras.put("zip_path", mFilePart.getPath());
                response.setExtras(dataToExtras.toString());
            } catch (Exception e) {
                MALogger.logException(e);
            }
        } else {
            // A success status with an unusable body is changed to CODE_NO_CONNECTION, so the
            // failure response never carries a success code.
            if(ResponseStatus.isSuccess(code)){
                code = ResponseStatus.CODE_NO_CONNECTION;
            }
            response = new AndroidApiVolleyResponse(12, code, "CONNECTION_ERROR", context);
            // An SSL failure replaces the code with CODE_UNKNOWN_ERROR and sets the extras to "SSL
            // FAILED". A failed resend sets the extras to "repeat".
            if(sslException){
                response.setCode(ResponseStatus.CODE_UNKNOWN_ERROR);
                response.setExtras("SSL FAILED");
            }
            if(repeatableException){
                response.setExtras("repeat");
            }
        }
        // Both branches end with this single call, made on the main thread.
        response.processResponse(callback);
    }
}
