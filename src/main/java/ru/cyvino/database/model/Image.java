/*
 * Models an image of a scenario, identified by a string id. It is built from server JSON, with the
 * scenario id supplied by the caller, or from a database row, and it is saved as ContentValues at
 * the images URI. loadByName finds an image by name within one scenario. A private AsyncTask
 * decodes Base64 image data and writes it to a file off the main thread, and reports failure with
 * a toast through the inherited Context.
 */
package ru.cyvino.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.table.ImagesTable;

/**
 * The image model class
 */
public class Image extends DBObject {

    private String id;
    private String name;
    private String localUrl;
    private String scenarioId;
    private String serverUrl;
    private boolean isDownloaded;


    public Image(Context context, JSONObject json, String scenarioId)
            throws JSONException {
        super(context, json);
        // Set after super() because fillWithJSON runs inside the base constructor and the JSON has
        // no scenario id.
        this.scenarioId = scenarioId;
    }

    public Image(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public static Image loadByName(Context context, String imageName, String scenarioId){
        Cursor imageCursor = context.getContentResolver().query(ProjectContentProvider.IMAGES_CONTENT_URI,
                ImagesTable.ALL_COLUMNS, "name=? AND scenario_id=?", new String[]{imageName, scenarioId}, null);

        Image image = null;
        // Returns null when no image with that name exists in the scenario; the cursor is closed
        // either way.
        if (imageCursor.moveToFirst()) {
            image = new Image(context, imageCursor);
        }
        imageCursor.close();

        return image;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put("_id", id);
        values.put("scenario_id", scenarioId);
        values.put("name", name);
        values.put("local_url", localUrl);
        values.put("server_url", serverUrl);
        values.put("is_downloaded", isDownloaded);

        return values;
    }

    @Override
    public Uri getDBContentUri() {
        return ProjectContentProvider.IMAGES_CONTENT_URI;
    }

    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        this.id = json.getString("id");
        this.name = json.getString("name");
        // The server URL comes from the "src" key. JSON images always start as not downloaded, and
        // localUrl stays null until it is set.
        this.serverUrl = json.getString("src");
        this.isDownloaded = false;
    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        this.id = cursor.getString(cursor
                .getColumnIndexOrThrow("_id"));
        this.scenarioId = cursor.getString(cursor
                .getColumnIndexOrThrow("scenario_id"));
        this.name = cursor.getString(cursor
                .getColumnIndexOrThrow("name"));
        this.localUrl = cursor.getString(cursor
                .getColumnIndexOrThrow("local_url"));
        // Any non-zero stored value counts as downloaded.
        this.isDownloaded = cursor.getInt(cursor
                .getColumnIndexOrThrow("is_downloaded")) != 0;
        this.serverUrl = cursor.getString(cursor
                .getColumnIndexOrThrow("server_url"));


    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(String scenarioId) {
        this.scenarioId = scenarioId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    /** Decodes a Base64 image and writes it to the given file */
    private class BackgroundImageSaver extends AsyncTask<File,Void,Boolean>{
        private String imageBase64;

        public BackgroundImageSaver(String b64){
            this.imageBase64 = b64;
        }

        @Override
        protected Boolean doInBackground(File... params) {
            // Only the first file argument is used.
            File file = params[0];
            FileOutputStream fos = null;
            try {
                fos=new FileOutputStream(file);
                // Base64.decode throws IllegalArgumentException on malformed input; the catch
                // turns this, like any I/O error, into a false result.
                byte[] imgBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                fos.write(imgBytes);
                fos.flush();
                // On success the stream is closed here and again in finally; the second close is
                // wrapped so it cannot change the result.
                fos.close();
            } catch (Exception e) {
                // The finally block still runs before this value is returned, and it closes a
                // stream left open by a failed write.
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean success){
            // onPostExecute runs on the main thread, so the toast can be shown here; success
            // produces no message.
            if(!success){
                Toast.makeText(mContext, "Failed to save picture file", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
