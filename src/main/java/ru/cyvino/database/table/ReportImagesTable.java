/*
 * Defines the "reportimages" table, pairing an answer id with a local file path and a server URL;
 * only onCreate does work, and onUpgrade is empty.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;

public class ReportImagesTable {

    public static final String TABLE_REPORTIMAGES = "reportimages";
    public static final String COLUMN_ID = "_id";
    /**
     * Integer with no REFERENCES clause, so a row may name an answer id that does not exist.
     */
    public static final String COLUMN_REPORTANSWER_ID = "reportanswerid";
    public static final String COLUMN_LOCAL_PATH = "localpath";
    public static final String COLUMN_SERVER_URL = "serverurl";


    public static final String[] ALL_COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_REPORTANSWER_ID,
            COLUMN_LOCAL_PATH,
            COLUMN_SERVER_URL
    };

    // Database creation sql statement
    private static final String DATABASE_REPORTIMAGES_CREATE = "create table "
            + TABLE_REPORTIMAGES
            + "("
            + COLUMN_ID
            + " integer primary key"
            + ", "
            + COLUMN_REPORTANSWER_ID
            + " integer"
            + ", "
            + COLUMN_LOCAL_PATH
            + " text"
            + ", "
            + COLUMN_SERVER_URL
            + " text "
            + ");";

    /**
     * Throws if the table already exists, as there is no "if not exists".
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_REPORTIMAGES_CREATE);
    }

    /**
     * No body, so upgrades leave the table and its rows unchanged.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
                                 int newVersion) {
    }
}
