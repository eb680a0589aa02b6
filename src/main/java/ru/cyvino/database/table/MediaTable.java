/*
 * Defines the "media_reports" table, a list of file paths each tagged with a report id, and
 * rebuilds it empty when upgrading from a version below 117.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MediaTable {
    public static final String TABLE_NAME = "media_reports";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PATH = "path";
    /**
     * Plain integer with no REFERENCES clause, so the schema does not check that the report
     * exists.
     */
    public static final String COLUMN_REPORT_ID = "report_id";

    public static final String[] ALL_COLUMNS = new String[]{COLUMN_ID, COLUMN_REPORT_ID, COLUMN_PATH};

    // Database creation sql statement
    private static final String DATABASE_MEDIA_CREATE = "create table "
            + TABLE_NAME
            + "("
            + COLUMN_ID
            + " integer primary key, "
            + COLUMN_PATH
            + " text, "
            + COLUMN_REPORT_ID
            + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_MEDIA_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
                                 int newVersion) {
        // Versions 117 and later skip this block and keep their rows.
        if (oldVersion < 117) {

            Log.w(AnswersTable.class.getName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");

            db.execSQL("drop table if exists " + TABLE_NAME);
            onCreate(db);

        }
    }
}
