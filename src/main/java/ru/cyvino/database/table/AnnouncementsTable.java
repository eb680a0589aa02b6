package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Schema of the announcements table, with its create and upgrade steps.
 */
public class AnnouncementsTable {

    public static final String TABLE_ANNOUNCEMENTS = "announcements";
    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_BLOCK_APP = "block_app";
    public static final String COLUMN_NUMBER_OF_VIEWS = "number_of_views";
    public static final String COLUMN_VIEW_COUNTER = "view_counter";
    public static final String COLUMN_SERVER_SORT = "server_sort";
    public static final String COLUMN_VIEW_DELAY = "view_delay";
    public static final String COLUMN_LAST_VIEW_TIME = "last_view_time";

    /**
     * Projection of every column. Its order differs from the create statement, so columns are
     * found by name.
     */
    public static final String[] ALL_COLUMNS = {COLUMN_ID,
    	COLUMN_CONTENT, COLUMN_BLOCK_APP, COLUMN_NUMBER_OF_VIEWS, COLUMN_VIEW_COUNTER, COLUMN_SERVER_SORT, COLUMN_VIEW_DELAY, COLUMN_LAST_VIEW_TIME};

    // Database creation SQL statement
    private static final String DATABASE_ANNOUNCEMENTS_CREATE = "create table "
	    + TABLE_ANNOUNCEMENTS
	    + "("
	    + COLUMN_ID + " integer primary key, "//id of the announcement
	    + COLUMN_CONTENT + " text, "//html content of announcement
	    + COLUMN_BLOCK_APP + " integer, "//should we block the app after viewing this announcement?
	    + COLUMN_VIEW_COUNTER + " integer, "//number of times announcement was presented to user
	    + COLUMN_NUMBER_OF_VIEWS + " integer, "//number of times announcement should be displayed
		+ COLUMN_VIEW_DELAY + " integer, "//delay before each view
		+ COLUMN_LAST_VIEW_TIME + " integer, "//last time this message was viewed
	    + COLUMN_SERVER_SORT + " integer);";//order in which announcements should be displayed
    
    /**
     * Because _id is declared integer primary key, it is the SQLite rowid and is assigned when an
     * insert omits it.
     */
    public static void onCreate(SQLiteDatabase database) {
	database.execSQL(DATABASE_ANNOUNCEMENTS_CREATE);
    }

    /**
     * Unlike the other tables, this one is dropped and recreated on every version change. All
     * announcements and their view counters are lost on any upgrade.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
	    int newVersion) {
	Log.w(AnnouncementsTable.class.getName(),
		"Upgrading database from version " + oldVersion + " to "
			+ newVersion + ", which will destroy all old data");
	db.execSQL("drop table if exists " + TABLE_ANNOUNCEMENTS);
        onCreate(db);
    }
}
