/*
 * Models a named hint that belongs to a scenario. It is built from server JSON, with the scenario
 * id supplied by the caller, or from a database row, and it is saved as ContentValues at the hints
 * URI. loadHint looks a hint up by scenario and name and falls back to loadDefaultHint, which
 * returns the scenario's hint flagged as default, or null when there is none.
 */
package ru.cyvino.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.table.HintsTable;

/**
 * The hint model class
 */
public class Hint extends DBObject {

	private long id;
	private String name;
	private String title;
	private String content;
	private String scenarioId;
    private boolean isDefault;

	public Hint(Context context, JSONObject json, String scenarioId)
			throws JSONException {
		super(context, json);
		// scenarioId is assigned after super() has already run fillWithJSON, because the JSON
		// carries no scenario id.
		this.scenarioId = scenarioId;
	}

	public Hint(Context context, Cursor cursor) {
		super(context, cursor);
	}

    /** Loads the named hint of the scenario, falling back to its default hint */
    public static Hint loadHint(Context context, String scenarioId, String hintName){
        // A null name becomes "", so the query always has a non-null bind argument; a hint stored
        // with an empty name matches it, and otherwise the default hint is used.
        if(hintName == null) hintName = "";
        Cursor cursor = context.getContentResolver().query(ProjectContentProvider.HINTS_CONTENT_URI,
                HintsTable.ALL_COLUMNS, "scenario_id=? AND name=?", new String[] {scenarioId, hintName}, null);


        if(cursor.moveToFirst()) {
            Hint hint = new Hint(context, cursor);
            cursor.close();
            return hint;
        }

        cursor.close();
        // The first cursor is closed before the second query opens its own.
        return loadDefaultHint(context,scenarioId);
    }

    public static Hint loadDefaultHint(Context context, String scenarioId){
        Cursor cursor = context.getContentResolver().query(ProjectContentProvider.HINTS_CONTENT_URI,
                HintsTable.ALL_COLUMNS, "scenario_id=? AND def=1", new String[] {String.valueOf(scenarioId)}, null);


        if(cursor.moveToFirst()) {
            Hint hint = new Hint(context, cursor);
            cursor.close();
            return hint;
        }

        cursor.close();
        return null;
    }

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();

		// No _id is put, unlike the other models, so an id read from a cursor is not carried into
		// a save.
		values.put("scenario_id", scenarioId);
		values.put("name", name);
        values.put("title", title);
		values.put("content", content);
        values.put("def", isDefault);

		return values;
	}

	@Override
	public Uri getDBContentUri() {
		return ProjectContentProvider.HINTS_CONTENT_URI;
	}

	@Override
	protected void fillWithJSON(JSONObject json) throws JSONException {
		// All four keys are required; getString and getBoolean throw JSONException if any of them
		// is missing.
		this.name = json.getString("name");
        this.title = json.getString("title");
		this.content = json.getString("content");
        this.isDefault = json.getBoolean("is_default");
	}

	@Override
	protected void fillWithCursor(Cursor cursor) {
		this.id = cursor.getLong(cursor
				.getColumnIndexOrThrow("_id"));
		this.scenarioId = cursor.getString(cursor
				.getColumnIndexOrThrow("scenario_id"));

		this.content = cursor.getString(cursor
				.getColumnIndexOrThrow("content"));

		this.name = cursor.getString(cursor
				.getColumnIndexOrThrow("name"));
        this.title = cursor.getString(cursor
                .getColumnIndexOrThrow("title"));
        // The flag counts as true only when the stored value is exactly 1, which matches the def=1
        // filter in loadDefaultHint.
        this.isDefault = cursor.getInt(cursor.getColumnIndexOrThrow("def")) == 1;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getScenarioId() {
		return scenarioId;
	}

	public void setScenarioId(String scenarioId) {
		this.scenarioId = scenarioId;
	}

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
