/*
 * Holds the schema for location tracking rows, with ltd, lgt and accuracy stored as REAL and
 * created_at as INTEGER. onCreate runs the CREATE statement. onUpgrade drops and recreates the
 * table only when the old version is below 117.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TrackingTable {
    public static final String TABLE_TRACKING = "tracking";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_LTD = "ltd";
    public static final String COLUMN_LGT = "lgt";
    public static final String COLUMN_ACCURACY = "accuracy";
    public static final String COLUMN_APP_STATE = "app_state";
    public static final String COLUMN_CREATED_AT = "created_at";

    public static final String[] ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_LTD,
            COLUMN_LGT,
            COLUMN_ACCURACY,
            COLUMN_APP_STATE,
            COLUMN_CREATED_AT
    };

    private static final String DATABASE_TRACKING_CREATE = "create table "
            + TABLE_TRACKING + "("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_LTD + " real, "
            + COLUMN_LGT + " real, "
            + COLUMN_ACCURACY + " real, "
            + COLUMN_APP_STATE + " text, "
            + COLUMN_CREATED_AT + " integer"
            + ");";


    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_TRACKING_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The new version is not checked: 116 to 118 deletes every tracking row, while any old
        // version of 117 or later keeps the table as it is.
        if (oldVersion < 117) {
            Log.w(TrackingTable.class.getName(), "Upgrading database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");
            // IF EXISTS keeps the drop from failing when the table is absent, so the plain CREATE
            // in onCreate always finds the name free.
            db.execSQL("drop table if exists " + TABLE_TRACKING);
            onCreate(db);
        }
    }


}
