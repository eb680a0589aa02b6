/*
 * Holds the schema for the ticketusers table: name constants, a projection array and the CREATE
 * statement that onCreate runs. onUpgrade does nothing, so on any version change the table keeps
 * its rows and its original definition.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;

public class TicketUsersTable {
    public static final String TABLE_TICKETUSERS = "ticketusers";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FIRSTNAME = "firstname";
    public static final String COLUMN_LASTNAME = "lastname";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_EMAIL = "email";

    public static final String[] ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_FIRSTNAME,
            COLUMN_LASTNAME,
            COLUMN_PHONE,
            COLUMN_EMAIL
    };

    /**
     * _id is INTEGER PRIMARY KEY, the SQLite rowid, so inserts may omit it. The other four columns
     * have no NOT NULL, so each may be left empty.
     */
    private static final String DATABASE_TICKETUSERS_CREATE = "create table "+TABLE_TICKETUSERS+"("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_FIRSTNAME +" firstname, "
            + COLUMN_LASTNAME +" lastname, "
            + COLUMN_PHONE +" phone, "
            + COLUMN_EMAIL +" email "
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_TICKETUSERS_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
