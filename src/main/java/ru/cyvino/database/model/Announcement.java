/*
 * Holds one announcement and moves it between three forms: server JSON (fillWithJSON), a database
 * cursor row (fillWithCursor) and ContentValues for insertion at the announcements content URI.
 * The base class calls the matching fill method from its constructor, and its saveToDB combines
 * getContentValues with getDBContentUri. Identity is the numeric id alone, which both equals and
 * hashCode use.
 */
package ru.cyvino.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;

/**
 * The Announcement model class
 */
public class Announcement extends DBObject {
    // Attributes:
    private long id;
    private String content;
    private boolean blockApp;
    private int numberOfViews;
    private int viewCounter;
    private int serverSort;
    private long viewDelay;
    private long lastViewTime;


    // Constructors and factories:
    public Announcement(Context context, JSONObject json) throws JSONException {
        super(context, json);
    }

    public Announcement(Context context, Cursor cursor) {
        super(context, cursor);
    }


    // Specific model getters:
    @Override
    public ContentValues getContentValues() {

        ContentValues values = new ContentValues();

        // Column names here must match the ones read in fillWithCursor, because a saved row is
        // later rebuilt from the same keys.
        values.put("_id", id);
        values.put("content", content);
        values.put("block_app", blockApp);
        values.put("number_of_views", this.numberOfViews);
        values.put("view_counter", this.viewCounter);
        values.put("server_sort", this.serverSort);
        values.put("view_delay", this.viewDelay);
        values.put("last_view_time", lastViewTime);

        return values;
    }

    @Override
    public Uri getDBContentUri() {
        return ProjectContentProvider.ANNOUNCEMENTS_CONTENT_URI;
    }


    // Specific model callbacks:
    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        // id is read with getLong, so a JSON object without "id" throws JSONException and
        // construction fails; every other key here is optional.
        id = json.getLong("id");
        content = json.optString("content");
        // Missing keys fall back to defaults: 1 for number_of_views, false for block_app and 36000
        // for view_delay.
        numberOfViews = json.optInt("number_of_views",1);
        blockApp = json.optBoolean("block_app", false);

        viewDelay = json.optLong("view_delay", 36000);
        // Counters start at zero for JSON-built objects, and serverSort is not read from JSON, so
        // it also stays 0; saving such an object writes these zeros to the row.
        viewCounter = 0;
        lastViewTime = 0;
    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        // The flag is read back as an integer column, and any non-zero value counts as true.
        blockApp = cursor.getInt(cursor.getColumnIndexOrThrow("block_app")) != 0;

        numberOfViews = cursor.getInt(cursor.getColumnIndexOrThrow("number_of_views"));
        viewCounter = cursor.getInt(cursor.getColumnIndexOrThrow("view_counter"));
        serverSort = cursor.getInt(cursor.getColumnIndexOrThrow("server_sort"));
        viewDelay = cursor.getLong(cursor.getColumnIndexOrThrow("view_delay"));
        lastViewTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_view_time"));

    }


    @Override
    public boolean equals(Object o){
        // Two announcements are equal when their ids match, whatever their content or counters.
        return o != null && o instanceof Announcement && this.getId() == ((Announcement) o).getId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves; for id = (1L << 32) +
        // 5 the result is 1 ^ 5 = 4. Equal ids give equal hashes, which keeps this consistent with
        // equals.
        return (int) (id ^ (id >>> 32));
    }

    // Getters and setters:
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }


    public boolean isBlockApp() {
        return blockApp;
    }

    public void setBlockApp(boolean blockApp){
        this.blockApp = blockApp;
    }

    public int getNumberOfViews() {
        return numberOfViews;
    }

    public void setNumberOfViews(int numberOfViews) {
        this.numberOfViews = numberOfViews;
    }

    public int getViewCounter() {
        return viewCounter;
    }

    public void setViewCounter(int viewCounter) {
        this.viewCounter = viewCounter;
    }

    public int getServerSort() {
        return serverSort;
    }

    public void setServerSort(int serverSort) {
        this.serverSort = serverSort;
    }

    public long getViewDelay() {
        return viewDelay;
    }

    public void setViewDelay(long viewDelay) {
        this.viewDelay = viewDelay;
    }

    public long getLastViewTime() {
        return lastViewTime;
    }

    public void setLastViewTime(long lastViewTime) {
        this.lastViewTime = lastViewTime;
    }

}
