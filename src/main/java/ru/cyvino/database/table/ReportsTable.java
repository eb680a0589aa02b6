/*
 * Defines the "reports" table. Each row is tied to a task and holds a server id, status, payment,
 * reason, comment, report file, title, timestamps and a uuid. onCreate builds the current layout.
 * onUpgrade picks by old version whether to rebuild the table, add the uuid column, or leave it
 * alone.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;

public class ReportsTable {

    public static final String TABLE_NAME = "reports";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TASK_ID = "task_id";
    public static final String COLUMN_SCENARIO_ID = "scenario_id";
    public static final String COLUMN_SERVER_ID = "server_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_REPORT_FILE = "report_file";
    public static final String COLUMN_PAYMENT = "payment";
    public static final String COLUMN_REASON = "reason";
    public static final String COLUMN_COMMENT = "comment";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_UPDATED_AT = "updated_at";
    public static final String COLUMN_CREATED_AT = "created_at";
    public static final String COLUMN_UUID = "uuid";

    /**
     * Holds every column but in another order than the create statement, so cursors must be read
     * by name.
     */
    public static final String[] ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_TASK_ID,
            COLUMN_SCENARIO_ID,
            COLUMN_SERVER_ID,
            COLUMN_STATUS,
            COLUMN_REPORT_FILE,
            COLUMN_PAYMENT,
            COLUMN_REASON,
            COLUMN_COMMENT,
            COLUMN_TITLE,
            COLUMN_CREATED_AT,
            COLUMN_UPDATED_AT,
            COLUMN_UUID
    };

    /**
     * task_id is NOT NULL and references tasks(_id), so every report must name a task.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " +
            TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY, " +
            COLUMN_TASK_ID + " INTEGER NOT NULL REFERENCES tasks(_id), " +
            COLUMN_SCENARIO_ID + " TEXT, " +
            COLUMN_SERVER_ID + " INTEGER, " +
            COLUMN_STATUS + " TEXT, " +
            COLUMN_PAYMENT + " INTEGER, " +
            COLUMN_REASON + " TEXT, " +
            COLUMN_COMMENT + " TEXT, " +
            COLUMN_REPORT_FILE + " TEXT, " +
            COLUMN_TITLE + " TEXT, " +
            COLUMN_UPDATED_AT + " INTEGER, " +
            COLUMN_UUID + " TEXT, " +
            COLUMN_CREATED_AT + " INTEGER);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There are three cases: below 117 the table is rebuilt empty, 117 to 120 gain the uuid
        // column, and 121 and later are untouched. Example: a start at 119 adds uuid and keeps its
        // rows, while a start at 116 loses them.
        if (oldVersion >= 117) {
            if (oldVersion <= 120) {
                // ADD COLUMN appends uuid after created_at, so upgraded tables order their columns
                // differently from fresh ones. Existing rows get NULL in the new column.
                db.execSQL("ALTER TABLE "+ TABLE_NAME + " ADD COLUMN "+ COLUMN_UUID + " TEXT;");
            }
        } else {
            // The rebuilt table already includes uuid, so this path needs no separate ALTER.
            db.execSQL("drop table if exists " + TABLE_NAME);
            onCreate(db);
        }
    }
}
