/*
 * Defines the "reservations" table, one row per reservation for a task. It holds flags for
 * cancelling, starting early and continuing late, plus a start date, an end date and report
 * counts. onCreate builds it, and onUpgrade drops and recreates it for databases older than
 * version 117.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ReservationTable {

    // Database table
    public static final String TABLE_RESERVATION = "reservations";
    /**
     * Declared "text primary key", so it is not a rowid alias and SQLite does not assign it;
     * callers supply the id.
     */
    public static final String COLUMN_ID = "_id";
    /**
     * canbecancelled, canstartbefore and cancontinueafter are stored as integers, since SQLite has
     * no boolean type.
     */
    public static final String COLUMN_CAN_BE_CANCELLED = "canbecancelled";
    public static final String COLUMN_REPORTS_COUNT = "reports_count";
    /**
     * startdate and enddate are integers; the schema fixes no unit.
     */
    public static final String COLUMN_START_DATE = "startdate";
    public static final String COLUMN_CAN_START_BEFORE = "canstartbefore";
    public static final String COLUMN_END_DATE = "enddate";
    public static final String COLUMN_CAN_CONTINUE_AFTER = "cancontinueafter";
    /**
     * NOT NULL and references tasks(_id); the NOT NULL check rejects a reservation without a task.
     */
    public static final String COLUMN_TASK_ID = "task_id";
    public static final String COLUMN_REPORTS_PER_WORKER = "reports_per_worker";

    /**
     * Covers every column but in a different order from the create statement, so read values by
     * name.
     */
    public static final String[] ALL_COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_TASK_ID,
            COLUMN_CAN_BE_CANCELLED,
            COLUMN_REPORTS_COUNT,
            COLUMN_REPORTS_PER_WORKER,
            COLUMN_START_DATE,
            COLUMN_CAN_START_BEFORE,
            COLUMN_END_DATE,
            COLUMN_CAN_CONTINUE_AFTER
    };

    // Database creation sql statement
    private static final String DATABASE_RESERVATIONS_CREATE = "create table "
            + TABLE_RESERVATION
            + "("
            + COLUMN_ID
            + " text primary key"
            + ", "
            + COLUMN_TASK_ID
            + " integer NOT NULL REFERENCES tasks(_id)"
            + ", "
            + COLUMN_CAN_BE_CANCELLED
            + " integer"
            + ", "
            + COLUMN_REPORTS_COUNT
            + " integer"
            + ", "
            + COLUMN_START_DATE
            + " integer"
            + ", "
            + COLUMN_CAN_START_BEFORE
            + " integer"
            + ", "
            + COLUMN_END_DATE
            + " integer"
            + ", "
            + COLUMN_CAN_CONTINUE_AFTER
            + " integer"
            + ", "
            + COLUMN_REPORTS_PER_WORKER
            + " integer "
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_RESERVATIONS_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
                                 int newVersion) {
        // Below 117 all reservations are lost; 117 and later keep them.
        if (oldVersion < 117) {

            Log.w(ReservationTable.class.getName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");

            // The drop must come before onCreate because the create statement has no "if not
            // exists".
            db.execSQL("drop table if exists " + TABLE_RESERVATION);
            onCreate(db);

        }
    }
}
