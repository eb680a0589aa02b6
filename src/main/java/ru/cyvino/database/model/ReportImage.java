/*
 * Holds one image attached to a report answer: its server URL, read from JSON, and its local file
 * path, read from the database. imageLoaded reports whether the local file is present, and delete
 * removes both the table row and that file. equals and hashCode use only id.
 */
package ru.cyvino.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.utils.MAStringUtils;

public class ReportImage extends DBObject{

    // Db fields
    public long id, reportAnswerId;
    public String imageUrl, imageLocalPath;


    public ReportImage(Context context, JSONObject json) throws JSONException {
        super(context, json);
    }


    public ReportImage(Context context, Cursor cursor) {
        super(context, cursor);
    }


    /**
     * True only when a local path is set and a file exists at it.
     */
    public boolean imageLoaded() {
        if (MAStringUtils.isEmpty(imageLocalPath)) {
            return false;
        }

        File imageFile = new File(imageLocalPath);
        if (!imageFile.exists()) {
            return false;
        }

        return true;
    }


    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("reportanswerid", reportAnswerId);
        values.put("localpath", imageLocalPath);
        values.put("serverurl", imageUrl);
        return values;
    }


    @Override
    public Uri getDBContentUri() {
        return ProjectContentProvider.REPORTIMAGES_CONTENT_URI;
    }


    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        // The JSON carries no local path, so imageLocalPath stays null here and getContentValues
        // writes it as it is.
        id = json.optLong("id");
        reportAnswerId = json.optLong("answer_id");
        imageUrl = json.optString("url");
    }


    @Override
    protected void fillWithCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        reportAnswerId = cursor.getLong(cursor.getColumnIndexOrThrow("reportanswerid"));
        imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("serverurl"));
        imageLocalPath = cursor.getString(cursor.getColumnIndexOrThrow("localpath"));
    }


    /* Удаляет запись о себе из бд, а также файл локально, если он есть */
    public void delete(Context context) {
        context.getContentResolver().delete(
                ProjectContentProvider.REPORTIMAGES_CONTENT_URI,
                "_id=?", new String[]{"" + id});

        // Проверяем наличие картинки
        if (!MAStringUtils.isEmpty(imageLocalPath)) {
            File imageFile = new File(imageLocalPath);
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof ReportImage) {
            return ((ReportImage) o).id == id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Same XOR folding of id as ReportAnswer.hashCode, consistent with equals by id.
        return (int) (id ^ (id >>> 32));
    }
}
