/*
 * Holds the schema for the tickets table and runs its CREATE statement in onCreate. onUpgrade is
 * empty, so a version change keeps the existing rows and columns.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;

public class TicketsTable {
    public static final String TABLE_TICKETS = "tickets";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_UNREAD = "unread";
    public static final String COLUMN_CREATED_AT = "created_at";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_LAST_COMMENT = "last_comment_id";

    /**
     * Cursor columns follow this order, not the CREATE order, where last_comment_id comes second,
     * so index lookups must follow this array.
     */
    public static final String[] ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_UNREAD,
            COLUMN_CREATED_AT,
            COLUMN_STATUS,
            COLUMN_LAST_COMMENT
    };

    /**
     * Only _id is constrained. It is the rowid, so an insert without it gets a new id, and every
     * other column accepts NULL.
     */
    private static final String DATABASE_TICKETS_CREATE = "create table "+TABLE_TICKETS+"("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_LAST_COMMENT+" integer, "
            + COLUMN_UNREAD +" integer, "
            + COLUMN_CREATED_AT +" integer, "
            + COLUMN_STATUS +" text "
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_TICKETS_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
