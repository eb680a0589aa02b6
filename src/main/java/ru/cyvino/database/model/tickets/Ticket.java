/*
 * Converts a support ticket between server JSON, a tickets-table row and public fields, and
 * carries its last comment along. fillWithJSON builds that comment from the nested "last_comment"
 * object and gives it the ticket's id. fillWithCursor reloads the comment through a second query
 * on last_comment_id. saveToDB writes the ticket row first and then the comment.
 */
package ru.cyvino.database.model.tickets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.DBObject;
import ru.cyvino.database.table.CommentsTable;

public class Ticket extends DBObject {
	public Ticket(Context context, JSONObject aJson) throws JSONException {
		super(context, aJson);
	}
	public long id, createdAt;
	public Comment lastComment;
	public String status;
	public boolean isUnread;
	public Ticket(Context context, Cursor aDBRecord) {
		super(context, aDBRecord);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues mainKeys = new ContentValues();
		// id is 0 when fillWithJSON found no "id", since optLong defaults to 0.
		if (id == 0) {
			// a ticket without an id stores the string "null" as its key
			mainKeys.put("_id", "" + null);
		} else {
			mainKeys.put("_id", id);
		}
		mainKeys.put("unread", (isUnread ? 1 : 0));
		mainKeys.put("created_at", createdAt);
		mainKeys.put("status", status);
		// With no last comment, the column gets NULL.
		mainKeys.put("last_comment_id", (lastComment == null) ? null : lastComment.id);
		
		return mainKeys;
	}
	
	@Override
	public Uri getDBContentUri() {
		return ProjectContentProvider.TICKETS_CONTENT_URI;
	}

	@Override
	protected void fillWithJSON(JSONObject json) throws JSONException {
		// A missing "state" yields null here, so such a ticket falls back to "pending".
		status = json.optString("state", null);
		if (status == null) {
			status = "pending";
		}
		id = json.optLong("id");
		createdAt = json.optLong("created_at");
		isUnread = json.optBoolean("is_unread");
		JSONObject commentJSON = json.optJSONObject("last_comment");
		if (commentJSON != null) {
			lastComment = new Comment(mContext, commentJSON);
			// Comment.fillWithJSON reads no ticket id, so without this the comment would be stored
			// with ticket_id 0.
			lastComment.ticketId = id;
		}
	}
	@Override
	public Uri saveToDB() {
		Uri rowUri = super.saveToDB();
		if (lastComment != null) {
			lastComment.saveToDB();
		}
		return rowUri;
	}
	@Override
	protected void fillWithCursor(Cursor aDBRecord) {
		id = aDBRecord.getLong(aDBRecord.getColumnIndexOrThrow("_id"));
		isUnread = (aDBRecord.getInt(aDBRecord.getColumnIndexOrThrow("unread")) != 0);
		createdAt = aDBRecord.getLong(aDBRecord.getColumnIndexOrThrow("created_at"));
		status = aDBRecord.getString(aDBRecord.getColumnIndexOrThrow("status"));
		// The last comment is looked up by this id in a separate query; when no comment row
		// matches, lastComment stays null.
		long lastCommentId = aDBRecord.getLong(aDBRecord.getColumnIndexOrThrow("last_comment_id"));
		Cursor commentDB = mContext.getContentResolver().query(ProjectContentProvider.COMMENTS_CONTENT_URI, CommentsTable.ALL_COLUMNS, CommentsTable.COLUMN_ID + "=?", new String[]{lastCommentId + ""}, null);
		if (commentDB.moveToFirst()) {
			lastComment = new Comment(mContext, commentDB);
		}
		commentDB.close();
	}

}
