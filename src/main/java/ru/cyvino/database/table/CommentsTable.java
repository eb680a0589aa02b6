/*
 * Defines the comments table that Comment reads and writes through the content provider, with each
 * comment tied to a ticket and an author row.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class CommentsTable {
    public final static String TABLE_COMMENTS = "comments";
    public final static String COLUMN_ID = BaseColumns._ID;
    public final static String COLUMN_TICKET = "ticket_id";
    public final static String COLUMN_CREATED_AT = "created_at";
    public final static String COLUMN_AUTHOR = "author";
    /**
     * Holds the JSON array text built by Comment.formMediaObject.
     */
    public final static String COLUMN_MEDIA = "media";
    public final static String COLUMN_TEXT = "text";
    
    /**
     * Projection used by Comment.loadById and by Ticket's last-comment lookup. Both cursors look
     * columns up by name, so this order need not match the table.
     */
    public static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_TICKET, COLUMN_CREATED_AT, COLUMN_AUTHOR, COLUMN_TEXT, COLUMN_MEDIA};

    // Database creation SQL statement
    private static final String DATABASE_COMMENTS_CREATE = "create table " + TABLE_COMMENTS
	    + "(" + COLUMN_ID + " integer primary key, " 
	    + COLUMN_TICKET + " integer NOT NULL REFERENCES tickets(_id), " 
	    + COLUMN_AUTHOR + " integer NOT NULL REFERENCES ticketusers(_id), " 
	    + COLUMN_CREATED_AT + " integer, " 
	    + COLUMN_MEDIA + " text, "
	    + COLUMN_TEXT + " text " 
	    + ");";

    public static void onCreate(SQLiteDatabase database) {
	database.execSQL(DATABASE_COMMENTS_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
