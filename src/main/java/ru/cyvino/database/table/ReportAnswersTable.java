/*
 * Defines the "reportanswers" table, one row per answer, holding its report id, type, value,
 * question text, options, barcodes, geo object id and performed_at time. onCreate builds the
 * table, but onUpgrade has no body. During upgrades from versions below 123, ProjectDatabaseHelper
 * creates the table directly instead of calling onUpgrade.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;

public class ReportAnswersTable {

    // Database table
    public static final String TABLE_REPORTANSWERS = "reportanswers";
    public static final String COLUMN_ID = "_id";
    /**
     * Stored as an integer; the schema sets no unit.
     */
    public static final String COLUMN_PERFORMED_AT = "performed_at";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_QUESTION = "question";
    public static final String COLUMN_OPTIONS = "options";
    /**
     * Plain integer with no REFERENCES clause, so nothing in the schema ties it to a reports row.
     */
    public static final String COLUMN_REPORT_ID = "reportid";
    public static final String COLUMN_BARCODES = "barcodes";
    public static final String COLUMN_GEOOBJECT = "geoobject";

    /**
     * Matches the create statement column for column but in a different order, so read cursor
     * values by name.
     */
    public static final String[] ALL_COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_PERFORMED_AT,
            COLUMN_TYPE,
            COLUMN_VALUE,
            COLUMN_QUESTION,
            COLUMN_OPTIONS,
            COLUMN_REPORT_ID,
            COLUMN_BARCODES,
            COLUMN_GEOOBJECT
    };

    // Database creation sql statement
    private static final String DATABASE_REPORTANSWERS_CREATE = "create table "
            + TABLE_REPORTANSWERS
            + "("
            + COLUMN_ID
            + " integer primary key"
            + ", "
            + COLUMN_PERFORMED_AT
            + " integer"
            + ", "
            + COLUMN_REPORT_ID
            + " integer"
            + ", "
            + COLUMN_TYPE
            + " text"
            + ", "
            + COLUMN_VALUE
            + " text"
            + ", "
            + COLUMN_QUESTION
            + " text"
            + ", "
            + COLUMN_BARCODES
            + " text"
            + ", "
            + COLUMN_GEOOBJECT
            + " integer"
            + ", "
            + COLUMN_OPTIONS
            + " text "
            + ");";

    /**
     * Uses a plain "create table", which throws if the table already exists, so callers must run
     * it only when the table is absent.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_REPORTANSWERS_CREATE);
    }

    /**
     * Empty, so an existing table is never altered here.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
                                 int newVersion) {
    }
}
