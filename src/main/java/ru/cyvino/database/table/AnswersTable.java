/*
 * Defines the answers table's name, columns and creation SQL, and migrates it. Databases older
 * than version 117 lose the table and get it rebuilt empty, while versions 117 to 121 only gain
 * the timezone column.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class AnswersTable {

    public static final String TABLE_ANSWERS = "answers";
    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_REPORT_ID = "report_id";
    public static final String COLUMN_ELEMENT_ID = "element_id";
    
    /**
     * These five columns record position and time with an answer. None of them has a NOT NULL
     * constraint, so any of them may be empty.
     */
    public static final String COLUMN_LAT = "latitude";
    public static final String COLUMN_LON = "longitude";
    public static final String COLUMN_ACCURACY = "accuracy";
    public static final String COLUMN_TIME = "time";
	public static final String COLUMN_TIME_ZONE = "timezone";
    
    public static final String[] ALL_COLUMNS = {COLUMN_ID,
    	COLUMN_VALUE, COLUMN_REPORT_ID, COLUMN_ELEMENT_ID, COLUMN_LAT, COLUMN_LON, 
    	COLUMN_ACCURACY, COLUMN_TIME, COLUMN_TIME_ZONE};

    // Database creation SQL statement
    private static final String DATABASE_TROUBLES_CREATE = "create table "
	    + TABLE_ANSWERS
	    + "("
	    + COLUMN_ID + " integer primary key, "//id of answer
	    + COLUMN_VALUE + " text, "//the answer value submitted
	    + COLUMN_LAT + " real, "//gps coordinates of when the answer has been added
	    + COLUMN_LON + " real, "
	    + COLUMN_ACCURACY + " real, "
	    + COLUMN_TIME + " integer, "
		+ COLUMN_TIME_ZONE + " text, "
	    + COLUMN_REPORT_ID + " integer not null REFERENCES reports(_id), "//the REPORT this answer belongs to
	    + COLUMN_ELEMENT_ID + " string not null REFERENCES "+ElementsTable.TABLE_ELEMENTS+"("+ElementsTable.COLUMN_ID+"));";//the ELEMENT this answer belongs to


	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_TROUBLES_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rebuilding runs the current creation SQL, which already includes timezone, so the ALTER
		// branch is needed only for tables that are kept.
		if (oldVersion < 117) {
			Log.w(AnswersTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
			db.execSQL("drop table if exists " + TABLE_ANSWERS);
			onCreate(db);
		} else {
			// An upgrade from 118 adds the column, and one from 122 leaves the table alone. The
			// else keeps a freshly rebuilt table from getting timezone twice.
			if (oldVersion < 122) {
				db.execSQL("ALTER TABLE " + TABLE_ANSWERS + " ADD COLUMN " + COLUMN_TIME_ZONE + " TEXT;");
			}
		}

	}
}
