/*
 * Defines the images table, which records per scenario an image's name, server URL, local URL and
 * downloaded flag, and rebuilds it empty on upgrades from versions before 117.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class ImagesTable {
    public final static String TABLE_IMAGES = "images";
    /**
     * _id is declared as a text primary key, so ids are strings that each insert supplies; SQLite
     * assigns no rowid value to it.
     */
    public final static String COLUMN_ID = BaseColumns._ID;
    public final static String COLUMN_NAME = "name";
    public final static String COLUMN_SCENARIO_ID = "scenario_id";
    public final static String COLUMN_LOCAL_URL = "local_url";
    public final static String COLUMN_SERVER_URL = "server_url";
    /**
     * is_downloaded is an integer column, so the flag is kept as a number.
     */
    public final static String COLUMN_IS_DOWNLOADED = "is_downloaded";
    
    public static final String[] ALL_COLUMNS = { COLUMN_ID, COLUMN_SCENARIO_ID, COLUMN_NAME, COLUMN_LOCAL_URL, COLUMN_SERVER_URL, COLUMN_IS_DOWNLOADED };

    // Database creation SQL statement
    private static final String DATABASE_IMAGES_CREATE = "create table " + TABLE_IMAGES + "("
	    + COLUMN_ID + " text primary key, "
	    + COLUMN_SCENARIO_ID + " text not null REFERENCES scenarios(_id), "
	    + COLUMN_NAME + " text, "
	    + COLUMN_SERVER_URL + " text, "
	    + COLUMN_IS_DOWNLOADED + " integer, "
	    + COLUMN_LOCAL_URL + " text" + ");";

    public static void onCreate(SQLiteDatabase database) {
	database.execSQL(DATABASE_IMAGES_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// From 117 on the table and its rows are kept.
		if (oldVersion < 117) {
			Log.w(ImagesTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
			db.execSQL("drop table if exists " + TABLE_IMAGES);
			onCreate(db);
		}
	}
}
