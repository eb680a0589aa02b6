/*
 * Converts a ticket comment between three forms: server JSON, a comments-table row and public
 * fields. fillWithJSON and fillWithCursor read each source. getContentValues writes the fields
 * back and keeps the media list as a JSON array of local path, server URL and loaded flag.
 * saveToDB writes the comment row and then its author's row. When a picture download succeeds, the
 * comment is saved again, so the stored media array follows the list.
 */
package ru.cyvino.database.model.tickets;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.DBObject;
import ru.cyvino.database.table.CommentsTable;
import ru.cyvino.helpdesk.CommentMedia;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.PictureDownloader;

public class Comment extends DBObject implements PictureDownloader.OnDownloaderFinishedListener{
	public long id, createdAt, ticketId;
	public TicketUser author;
	public String text;
	/**
	 * volatile only makes a newly assigned list visible to other threads. fillWithJSON and
	 * readMediaObject replace the list whole rather than editing it.
	 */
	public volatile ArrayList<CommentMedia> mediaFiles;
	public Comment(Context context, JSONObject json) throws JSONException {
		super(context, json);
	}
	public Comment(Context context, Cursor aDBRecord) {
		super(context, aDBRecord);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues mainKeys = new ContentValues();
		mainKeys.put(CommentsTable.COLUMN_ID, id);
		mainKeys.put(CommentsTable.COLUMN_CREATED_AT, createdAt);
		// formMediaObject never returns null, so a comment without media stores "[]", not NULL.
		mainKeys.put(CommentsTable.COLUMN_MEDIA, formMediaObject().toString());
		mainKeys.put(CommentsTable.COLUMN_TICKET, ticketId);
		mainKeys.put(CommentsTable.COLUMN_TEXT, text);
		// The author column is NOT NULL. fillWithJSON leaves author unset when the JSON has no
		// "user" object, and fillWithCursor when the user row is missing; such a comment stores
		// author -1, an id that no user has, so it loads back as no author.
		mainKeys.put(CommentsTable.COLUMN_AUTHOR, author == null ? -1 : author.id);
		
		return mainKeys;
	}
	@Override
	public Uri saveToDB() {
		// The returned URI is the comment row's; the author's save result is dropped.
		Uri rowUri = super.saveToDB();
		if (author != null) {
			author.saveToDB();
		}
		return rowUri;
	}
	
	@Override
	public Uri getDBContentUri() {
		return ProjectContentProvider.COMMENTS_CONTENT_URI;
	}

	@Override
	protected void fillWithJSON(JSONObject json) throws JSONException {
		text = json.optString("value");
		if (text == null) {
			text = "";
		}
		// A missing "id" or "created_at" reads as 0. ticketId is not read here;
		// Ticket.fillWithJSON sets it.
		id = json.optLong("id");
		createdAt = json.optLong("created_at");
		JSONObject userJSON = json.optJSONObject("user");
		if (userJSON != null) {
			author = new TicketUser(mContext, userJSON);
		}
		// Only each image's "url" is kept, and empty or missing ones are skipped:
		// [{"url":"a"},{"url":""}] gives one media with serverUrl "a". A missing "images" array
		// leaves an empty list, not null.
		JSONArray images = json.optJSONArray("images");
		mediaFiles = new ArrayList<CommentMedia>();
		for (int i = 0; images != null && i < images.length(); i++) {
			JSONObject imageJSON = images.getJSONObject(i);
			String mediaUrl = imageJSON.optString("url");
			if (mediaUrl != null && !mediaUrl.equals("")) {
				CommentMedia media = new CommentMedia();
				media.serverUrl = mediaUrl;
				mediaFiles.add(media);
			}
		}
	}
	@Override
	protected void fillWithCursor(Cursor aDBRecord) {
		id = aDBRecord.getLong(aDBRecord.getColumnIndexOrThrow(CommentsTable.COLUMN_ID));
		ticketId = aDBRecord.getLong(aDBRecord.getColumnIndexOrThrow(CommentsTable.COLUMN_TICKET));
		createdAt = aDBRecord.getLong(aDBRecord.getColumnIndexOrThrow(CommentsTable.COLUMN_CREATED_AT));
		// An author id with no user row, such as the -1 stored for a missing author, leaves author
		// null.
		long authorId = aDBRecord.getLong(aDBRecord.getColumnIndexOrThrow(CommentsTable.COLUMN_AUTHOR));
		author = TicketUser.loadById(mContext, authorId);
		text = aDBRecord.getString(aDBRecord.getColumnIndexOrThrow(CommentsTable.COLUMN_TEXT));
		try {
			// Unparseable media text is logged and leaves mediaFiles as it was, so the rest of the
			// row still loads.
			JSONArray mediaFiles = new JSONArray(aDBRecord.getString(aDBRecord.getColumnIndexOrThrow(CommentsTable.COLUMN_MEDIA)));
			readMediaObject(mediaFiles);
		} catch (JSONException e) {
			MALogger.logException(e);
		}
	}
	public static Comment loadById(Context context, long commentId) {
		ContentResolver contentResolver = context.getContentResolver();
		String where = CommentsTable.COLUMN_ID + "=?";
		String[] selectionArgs = {commentId + ""};
		Cursor commentDB = contentResolver.query(ProjectContentProvider.COMMENTS_CONTENT_URI, CommentsTable.ALL_COLUMNS, where, selectionArgs, null);
		Comment dbComment = null;
    	if (commentDB.moveToFirst()) {
    		dbComment = new Comment(context, commentDB);
    	}
    	commentDB.close();
		return dbComment;
	}
	/**
	 * A null localPath or serverUrl adds no key, since put with a null value stores nothing.
	 * readMediaObject then reads that field back as "" instead of null.
	 */
	private JSONArray formMediaObject() {
		JSONArray rez = new JSONArray();
		if (mediaFiles != null) {
			try {
				for (int i = 0; i < mediaFiles.size(); i++) {
					JSONObject media = new JSONObject();
					media.put("local", mediaFiles.get(i).localPath);
					media.put("server", mediaFiles.get(i).serverUrl);
					media.put("loaded", mediaFiles.get(i).loaded);
					rez.put(media);
				}
			} catch (JSONException e) {
				MALogger.logException(e);
			}
		}
		return rez;
	}
	/**
	 * Always installs a new list. A malformed entry ends the loop and keeps the entries read
	 * before it.
	 */
	private void readMediaObject(JSONArray mediaArray) {
		mediaFiles = new ArrayList<CommentMedia>();
		try {
			for (int i = 0; i < mediaArray.length(); i++) {
				CommentMedia media = new CommentMedia();
				JSONObject mediaObject = mediaArray.getJSONObject(i);
				media.localPath = mediaObject.optString("local");
				media.serverUrl = mediaObject.optString("server");
				media.loaded = mediaObject.optBoolean("loaded");
				mediaFiles.add(media);
			}
		} catch (JSONException e) {
			MALogger.logException(e);
		}
	}
	@Override
	public void onDownloadFinished(boolean aSuccess) {
		if (aSuccess) {
			saveToDB();
		}
	}

}
