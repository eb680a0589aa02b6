/*
 * Defines the "scenarios" table, keyed by a text id, with its task id, update and last-sync times,
 * and a steps_size count. onUpgrade rebuilds the table for databases older than version 119,
 * copying the rows across so they survive.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ScenariosTable {

    //Database table
    public static final String TABLE_SCENARIOS = "scenarios";
    /**
     * A text key, so the ids are not rowids; steps reference it through their scenario_id.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_UPDATED_AT = "updated_at";
    public static final String COLUMN_TASK_ID = "task_id";
    public static final String COLUMN_LAST_SYNC_AT = "last_sync_at";
    public static final String COLUMN_STEPS_SIZE = "steps_size";


    /**
     * The same columns as the create statement, in another order.
     */
    public static final String[] ALL_COLUMNS = new String[]{COLUMN_ID, COLUMN_TASK_ID, COLUMN_UPDATED_AT, COLUMN_LAST_SYNC_AT, COLUMN_STEPS_SIZE};

    // Database creation sql statement
    private static final String DATABASE_SCENARIOS_CREATE = "create table "
            + TABLE_SCENARIOS
            + "("
            + COLUMN_ID
            + " text primary key"
            + ", "
            + COLUMN_UPDATED_AT
            + " integer, "
            + COLUMN_STEPS_SIZE
            + " integer, "
            + COLUMN_LAST_SYNC_AT
            + " integer, "
            + COLUMN_TASK_ID
            + " integer NOT NULL);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_SCENARIOS_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
                                 int newVersion) {
        // Example: a start at 118 is rebuilt with its rows kept, while a start at 119 or later is
        // left as is.
        if (oldVersion < 119) {

            // Renaming frees the name so onCreate can build the current layout while the old rows
            // stay in scenarios_temp.
            db.execSQL("ALTER TABLE scenarios RENAME TO scenarios_temp");
            onCreate(db);
            // steps_size is not copied, so migrated rows hold NULL there.
            db.execSQL("INSERT INTO scenarios(_id, task_id, updated_at, last_sync_at) SELECT _id, task_id, updated_at, last_sync_at FROM scenarios_temp");
            // Runs after the copy; dropping earlier would lose the rows.
            db.execSQL("DROP TABLE scenarios_temp");

        } else if (oldVersion < 119) {

            Log.w(ScenariosTable.class.getName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");

            db.execSQL("drop table if exists " + TABLE_SCENARIOS);
            onCreate(db);
        }
    }
}
