/*
 * Holds one stored location sample (coordinates, accuracy, an app-state string and a creation
 * time) and maps it to and from the rows behind TRACKING_CONTENT_URI. getContentValues writes the
 * five data columns, and fillWithCursor reads them back together with the row id.
 */
package ru.cyvino.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;

public class TrackingObject extends DBObject {

    /**
     * Row id read from the _id column; getContentValues leaves it out, so setting it does not
     * change what is written.
     */
    private long id;
    private double ltd;
    private double lgt;
    private double accuracy;
    private String appState;
    /**
     * Creation time stored as a long in created_at; its unit is whatever the caller sets.
     */
    private long createdAt;

    public TrackingObject(Context context) {
        super(context);
    }

    public TrackingObject(Context context, Cursor cursor) {
        super(context, cursor);
    }


    @Override
    public ContentValues getContentValues() {
        // _id is omitted, so an insert made with these values carries no id of its own.
        ContentValues values = new ContentValues();
        values.put("ltd", ltd);
        values.put("lgt", lgt);
        values.put("accuracy", accuracy);
        values.put("app_state", appState);
        values.put("created_at", createdAt);
        return values;
    }

    @Override
    public Uri getDBContentUri() {
        return ProjectContentProvider.TRACKING_CONTENT_URI;
    }

    @Override
    protected void fillWithJSON(JSONObject data) throws JSONException {

    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
        // cursor's projection, so the query must select all six columns.
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        ltd = cursor.getDouble(cursor.getColumnIndexOrThrow("ltd"));
        lgt = cursor.getDouble(cursor.getColumnIndexOrThrow("lgt"));
        accuracy = cursor.getDouble(cursor.getColumnIndexOrThrow("accuracy"));
        appState = cursor.getString(cursor.getColumnIndexOrThrow("app_state"));
        createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getLtd() {
        return ltd;
    }

    public void setLtd(double ltd) {
        this.ltd = ltd;
    }

    public double getLgt() {
        return lgt;
    }

    public void setLgt(double lgt) {
        this.lgt = lgt;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public String getAppState() {
        return appState;
    }

    public void setAppState(String appState) {
        this.appState = appState;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
