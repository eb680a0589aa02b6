/*
 * Defines the "steps" table: each step has a text id, belongs to a scenario, may name a hint, and
 * has a type, radius and position. For databases older than version 117, onUpgrade drops and
 * recreates the table, losing its rows.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class StepsTable {
    //Database table
    public static final String TABLE_STEPS = "steps";
    /**
     * A text primary key, so callers supply the id; logic blocks and cases point their step_id at
     * it.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SCENARIO_ID = "scenario_id";
    /**
     * References hints(name) rather than an id, and may be null for steps without a hint.
     */
    public static final String COLUMN_HINT_NAME = "hint_name";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_RADIUS = "radius";


    /**
     * The same columns as the create statement but in another order, so read values by name.
     */
    public static final String[] ALL_COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_SCENARIO_ID,
            COLUMN_HINT_NAME,
            COLUMN_TYPE,
            COLUMN_POSITION,
            COLUMN_RADIUS
    };

    // Database creation sql statement
    private static final String DATABASE_STEPS_CREATE = "create table "
            + TABLE_STEPS
            + "("
            + COLUMN_ID
            + " text primary key"
            + ", "
            + COLUMN_SCENARIO_ID
            + " integer not null REFERENCES scenarios(_id)"
            + ", "
            + COLUMN_HINT_NAME
            + " text REFERENCES hints(name)"
            + ", "
            + COLUMN_TYPE
            + " text, "
            + COLUMN_RADIUS
            + " integer, "
            + COLUMN_POSITION
            + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_STEPS_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
                                 int newVersion) {
        // Starts at 117 or later skip this and keep every step row.
        if (oldVersion < 117) {

            Log.w(StepsTable.class.getName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");

            db.execSQL("drop table if exists " + TABLE_STEPS);
            onCreate(db);

        }
    }
}
