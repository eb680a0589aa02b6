/*
 * Defines the "cases" table. Each row belongs to a step through step_id, may belong to a logic
 * block through blockid, and holds a name, value, type and goto. The column constants feed both
 * the create statement and ALL_COLUMNS. onUpgrade drops and recreates the table for databases
 * older than version 117.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class LogicCasesTable {

    // Database table
    public static final String TABLE_NAME = "cases";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_STEP_ID = "step_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_GOTO = "goto";
    /**
     * Nullable, unlike step_id, so a case can exist without a logic block.
     */
    public static final String COLUMN_BLOCK_ID = "blockid";

    /**
     * Lists every column in the create statement but in a different order, so cursors built from
     * it must be read by name.
     */
    public static final String[] ALL_COLUMNS = new String[]{
            COLUMN_ID,
            COLUMN_STEP_ID,
            COLUMN_NAME,
            COLUMN_VALUE,
            COLUMN_TYPE,
            COLUMN_GOTO,
            COLUMN_BLOCK_ID
    };

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME
            + "("
            + COLUMN_ID
            + " integer primary key"
            + ", "
            + COLUMN_STEP_ID
            + " integer not null REFERENCES steps(_id)"
            + ", "
            + COLUMN_NAME
            + " text"
            + ", "
            + COLUMN_BLOCK_ID
            + " integer REFERENCES logicblocks(_id)"
            + ","
            + COLUMN_VALUE
            + " text"
            + ", "
            + COLUMN_TYPE
            + " text"
            + ", "
            + COLUMN_GOTO
            + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
                                 int newVersion) {
        // Example: a start at 116 drops every case row, while a start at 117 or 118 keeps them
        // unchanged.
        if (oldVersion < 117) {

            Log.w(LogicCasesTable.class.getName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");

            // The drop comes first because onCreate uses a plain "create table", which fails if
            // the table still exists.
            db.execSQL("drop table if exists " + TABLE_NAME);
            onCreate(db);

        }
    }
}
