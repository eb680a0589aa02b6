/*
 * Holds the schema for the troubles table, which links a text id to a step through step_id.
 * onCreate runs the CREATE statement, and onUpgrade drops and recreates the table for any old
 * version below 117.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TroublesTable {
    public static final String TABLE_TROUBLES = "troubles";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_STEP_ID = "step_id";

    public static final String[] ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_STEP_ID
    };

    /**
     * _id is TEXT, not INTEGER, so it is not a rowid alias and no id is generated. step_id is NOT
     * NULL and references steps(_id).
     */
    private static final String DATABASE_TROUBLES_CREATE = "create table "
            + TABLE_TROUBLES + "("
            + COLUMN_ID + " text primary key, "
            + COLUMN_STEP_ID + " text not null REFERENCES steps(_id)"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_TROUBLES_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 117 on nothing changes, whatever the new version is.
        if (oldVersion < 117) {
            Log.w(TroublesTable.class.getName(), "Upgrading database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("drop table if exists " + TABLE_TROUBLES);
            onCreate(db);
        }
    }
}
