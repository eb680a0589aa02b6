/*
 * Converts a ticket author between server JSON, a user row and public fields, and loads one by id.
 * The JSON keys use underscores ("first_name") while the columns do not ("firstname"). The two
 * fill methods and getContentValues therefore have to be changed together.
 */
package ru.cyvino.database.model.tickets;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.DBObject;
import ru.cyvino.database.table.TicketUsersTable;

public class TicketUser extends DBObject {
	public long id;
	public String firstName, lastName, phone, email;
	public TicketUser(Context context, Cursor aDBRecord) {
		super(context, aDBRecord);
	}
	public TicketUser(Context context, JSONObject aJson) throws JSONException {
		super(context, aJson);
	}
	/**
	 * Returns null when no row has this id, which is how Comment ends up with a null author for
	 * its stored -1. The cursor is closed on both outcomes.
	 */
	public static TicketUser loadById(Context context, long userId) {
		ContentResolver contentResolver = context.getContentResolver();
		String where = "_id=?";
		String[] selectionArgs = {userId + ""};
		Cursor userDB = contentResolver.query(ProjectContentProvider.TICKETUSERS_CONTENT_URI, TicketUsersTable.ALL_COLUMNS, where, selectionArgs, null);
		TicketUser dbUser = null;
    	if (userDB.moveToFirst()) {
    		dbUser = new TicketUser(context, userDB);
    	}
    	userDB.close();
		return dbUser;
	}
	@Override
	public ContentValues getContentValues() {
		ContentValues mainKeys = new ContentValues();
		// _id comes straight from the id field, so saving a user whose JSON had no "id" writes a
		// row with _id 0.
		mainKeys.put("_id", id);
		mainKeys.put("firstname", firstName);
		mainKeys.put("lastname", lastName);
		mainKeys.put("phone", phone);
		mainKeys.put("email", email);
		
		return mainKeys;
	}
	
	@Override
	public Uri getDBContentUri() {
		return ProjectContentProvider.TICKETUSERS_CONTENT_URI;
	}

	@Override
	protected void fillWithJSON(JSONObject json) throws JSONException {
		// Missing keys give id 0 and empty strings, never null.
		id = json.optLong("id");
		firstName = json.optString("first_name");
		lastName = json.optString("last_name");
		phone = json.optString("phone");
		email = json.optString("email");
	}
	@Override
	protected void fillWithCursor(Cursor aDBRecord) {
		id = aDBRecord.getLong(aDBRecord.getColumnIndexOrThrow("_id"));
		firstName = aDBRecord.getString(aDBRecord.getColumnIndexOrThrow("firstname"));
		lastName = aDBRecord.getString(aDBRecord.getColumnIndexOrThrow("lastname"));
		phone = aDBRecord.getString(aDBRecord.getColumnIndexOrThrow("phone"));
		email = aDBRecord.getString(aDBRecord.getColumnIndexOrThrow("email"));
	}

}
