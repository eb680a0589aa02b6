/*
 * Base for the model classes: each constructor stores the Context, and the JSON and cursor forms
 * then call the subclass fill method; saveToDB inserts getContentValues() at getDBContentUri()
 * through the ContentResolver and returns the resulting Uri.
 */
package ru.cyvino.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DBObject implements IDBObject {
	protected Context mContext;

	/**
	 * Returns Uri of saved to DB object
	 */
	@Override
	public Uri saveToDB(){
		return mContext.getContentResolver().insert(getDBContentUri(), getContentValues());
	}

	protected DBObject(Context context){
		mContext = context;
	}

	protected DBObject(Context context, JSONObject json) throws JSONException {
		mContext = context;
        // fill runs inside the super constructor, before subclass field initializers run, so a
        // subclass field given an initializer would overwrite what fill set.
        fillWithJSON(json);
	}

	protected DBObject(Context context, Cursor cursor) {
		mContext = context;
		// A null cursor skips filling and leaves every subclass field at its default value.
		if(cursor != null) fillWithCursor(cursor);
	}

	/** Filling the object with data from JSON */
    protected abstract void fillWithJSON(JSONObject json)  throws JSONException;

    /** Filling the object from DB cursor */
	protected abstract void fillWithCursor(Cursor cursor);

	public abstract ContentValues getContentValues();

	public abstract Uri getDBContentUri();

}
