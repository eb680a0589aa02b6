/*
 * Holds the schema for the withdrawals table and its create and upgrade steps. onUpgrade drops and
 * recreates the table when the old version is below 117 and leaves it alone from 117 on.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class WithdrawalsTable {
    public static final String TABLE_WITHDRAWALS = "withdrawals";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_AMOUNT = "amount";
    /**
     * The stored name is createdAt, unlike the created_at used by the other tables here, so
     * queries should go through this constant.
     */
    public static final String COLUMN_CREATED_AT = "createdAt";
    public static final String COLUMN_PAY_METHOD = "pay_method";
    public static final String COLUMN_STATE = "state";

    public static final String[] ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_AMOUNT,
            COLUMN_CREATED_AT,
            COLUMN_PAY_METHOD,
            COLUMN_STATE
    };

    /**
     * amount is the only NOT NULL column besides the rowid key, so an insert without an amount
     * fails.
     */
    private static final String DATABASE_WITHDRAWALS_CREATE = "create table "
            + TABLE_WITHDRAWALS + "("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_AMOUNT + " integer not null, "
            + COLUMN_CREATED_AT + " integer, "
            + COLUMN_PAY_METHOD + " text, "
            + COLUMN_STATE + " text"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_WITHDRAWALS_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example, 116 to 120 deletes every withdrawal row, while 117 to 120 keeps them.
        if (oldVersion < 117) {
            Log.w(WithdrawalsTable.class.getName(), "Upgrading database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("drop table if exists " + TABLE_WITHDRAWALS);
            onCreate(db);
        }
    }
}
