/*
 * Defines the hints table, where each hint belongs to a scenario and carries a name, a title, a
 * default flag and content, and rebuilds it empty on upgrades from versions before 117.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class HintsTable {

    public static final String TABLE_HINTS = "hints";
    public static final String COLUMN_ID = BaseColumns._ID;
    /**
     * scenario_id is text and NOT NULL, so each hint must name a scenario.
     */
    public static final String COLUMN_SCENARIO_ID = "scenario_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_TITLE = "title";
    /**
     * The column is named "def", not "default".
     */
    public static final String COLUMN_DEFAULT = "def";
    public static final String COLUMN_CONTENT = "content";
    
    /**
     * Projection of all six created columns.
     */
    public static final String[] ALL_COLUMNS = {COLUMN_ID,
    	COLUMN_SCENARIO_ID, COLUMN_NAME, COLUMN_TITLE, COLUMN_DEFAULT, COLUMN_CONTENT};

    // Database creation SQL statement
    private static final String DATABASE_HINTS_CREATE = "create table "	+ TABLE_HINTS
	    + "("
	    + COLUMN_ID + " integer primary key, " 
	    + COLUMN_SCENARIO_ID + " text not null REFERENCES scenarios(_id), "//the scenario this hint belongs to
	    + COLUMN_NAME + " text, "
	    + COLUMN_TITLE + " text, "
	    + COLUMN_DEFAULT + " integer, "//is it default hint which should be shown ALWAYS?
	    + COLUMN_CONTENT + " text);";//html content of hint
	    
    public static void onCreate(SQLiteDatabase database) {
	database.execSQL(DATABASE_HINTS_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion,	int newVersion) {
		// Versions from 117 on keep the table and its hints untouched.
		if (oldVersion < 117) {
			Log.w(HintsTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("drop table if exists " + TABLE_HINTS);
			onCreate(db);
		}
	}
}
