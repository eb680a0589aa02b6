/*
 * Defines the SQLite "log" table: public column-name constants for queries and inserts, a create
 * statement built from those same constants, and an upgrade step that rebuilds the table from
 * scratch. Because onUpgrade calls onCreate after the drop, any column added to the create
 * statement also appears in upgraded databases.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class LogTable {

    // Database table
    public static final String TABLE_LOG = "log";
    /**
     * Declared "integer primary key", so SQLite treats it as the rowid and assigns it when an
     * insert leaves it out.
     */
    public static final String LOG_ID = "_id";
    /**
     * The only NOT NULL column, so an insert without a message fails.
     */
    public static final String LOG_MESSAGE = "message";
    /**
     * Stored as an integer; the schema fixes no unit for it.
     */
    public static final String LOG_DATE = "date";
    public static final String LOG_TASK = "task";
    public static final String LOG_NAME = "name";
    public static final String LOG_LAT = "lat";
    public static final String LOG_LON = "lon";
    public static final String LOG_PROVIDER = "provider";
    public static final String LOG_ACCURACY = "accuracy";


    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_LOG
            + "("
            + LOG_ID
            + " integer primary key"
            + ", "
            + LOG_MESSAGE
            + " text not null"
            + ", "
            + LOG_DATE
            + " integer"
            + ", "
            + LOG_TASK
            + " integer"
            + ", "
            + LOG_NAME
            + " text"
            + ", "
            + LOG_LAT
            + " float"
            + ", "
            + LOG_LON
            + " float"
            + ", "
            + LOG_PROVIDER
            + " text"
            + ", "
            + LOG_ACCURACY
            + " float"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
                                 int newVersion) {
        // Starts at 117 or later leave the table and its rows as they are; only older starts lose
        // the log.
        if (oldVersion < 117) {

            Log.w(TasksTable.class.getName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");

            // "if exists" keeps the drop from failing when the table was never created.
            db.execSQL("drop table if exists " + TABLE_LOG);
            onCreate(db);

        }
    }
}
