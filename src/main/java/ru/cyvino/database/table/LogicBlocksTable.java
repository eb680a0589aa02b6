/*
 * Defines the "logicblocks" table, whose rows are tied to a step by step_id and carry a type and a
 * goto value. An upgrade from a database older than version 117 drops and recreates it.
 * LogicCasesTable points its blockid column at this table's _id.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class LogicBlocksTable {

    // Database table
    public static final String TABLE_NAME = "logicblocks";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TYPE = "type";
    /**
     * Must be non-null; SQLite checks the REFERENCES clause to steps only when foreign key
     * enforcement is on for the connection.
     */
    public static final String COLUMN_STEP_ID = "step_id";
    public static final String COLUMN_GOTO = "goto";

    /**
     * Projection order differs from the create order, so read values by column name, not position.
     */
    public static final String[] ALL_COLUMNS = new String[]{COLUMN_ID, COLUMN_STEP_ID, COLUMN_GOTO, COLUMN_TYPE};

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME
            + "("
            + COLUMN_ID
            + " integer primary key, "
            + COLUMN_TYPE
            + " text, "
            + COLUMN_STEP_ID
            + " integer not null REFERENCES steps(_id), "
            + COLUMN_GOTO
            + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
                                 int newVersion) {
        // From 117 on nothing changes; below it all rows are dropped.
        if (oldVersion < 117) {

            Log.w(LogicCasesTable.class.getName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");

            db.execSQL("drop table if exists " + TABLE_NAME);
            onCreate(db);

        }
    }
}
