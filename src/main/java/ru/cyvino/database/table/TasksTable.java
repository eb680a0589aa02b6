/*
 * Defines the SQLite schema for task rows: column-name constants, a projection array and the
 * CREATE statement, plus the create and upgrade steps that a database helper calls. onCreate runs
 * the CREATE statement. onUpgrade has three outcomes. From version 117 it rebuilds the table and
 * copies the rows across. From any other version below 118 it drops and recreates the table. From
 * version 118 on it leaves the table untouched.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TasksTable {
    public static final String TABLE_TASKS = "tasks";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PROJECT_ID = "project_id";
    public static final String COLUMN_PROJECT_TITLE = "project_title";
    public static final String COLUMN_PROJECT_DESCRIPTION = "project_description";
    public static final String COLUMN_CREATED_AT = "created_at";
    public static final String COLUMN_UPDATED_AT = "updated_at";
    public static final String COLUMN_RESERVE_EXPIRE_AT = "reserve_expire_at";
    public static final String COLUMN_PAYMENT = "payment";
    public static final String COLUMN_RATING_AWARD = "rating_award";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_GEO_OBJECT_ID = "geo_object_id";
    public static final String COLUMN_GEO_SECTOR_ID = "geo_sector_id";
    public static final String COLUMN_REPORTS_PER_USER = "reports_per_user";
    public static final String COLUMN_VARIABLES = "variables";
    public static final String COLUMN_GEO = "geo";
    public static final String COLUMN_AVAILABILITY_STATUS = "availability_status";
    public static final String COLUMN_LAST_SYNC_AT = "last_sync_at";
    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_ISRESERVABLE = "reservable";
    public static final String COLUMN_BUNDLE = "bundle";
    public static final String COLUMN_RUNNING_REPORTS = "runningreports";
    public static final String COLUMN_CODE = "code";

    /**
     * Lists all 24 column constants in an order that differs from the CREATE statement. Cursor
     * columns follow the projection, so index lookups on a cursor queried with this array must
     * follow this array's order.
     */
    public static final String[] ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_PROJECT_ID,
            COLUMN_PROJECT_TITLE,
            COLUMN_PROJECT_DESCRIPTION,
            COLUMN_CREATED_AT,
            COLUMN_UPDATED_AT,
            COLUMN_RESERVE_EXPIRE_AT,
            COLUMN_PAYMENT,
            COLUMN_RATING_AWARD,
            COLUMN_TITLE,
            COLUMN_DESCRIPTION,
            COLUMN_USER_ID,
            COLUMN_GEO_OBJECT_ID,
            COLUMN_GEO_SECTOR_ID,
            COLUMN_REPORTS_PER_USER,
            COLUMN_VARIABLES,
            COLUMN_GEO,
            COLUMN_AVAILABILITY_STATUS,
            COLUMN_LAST_SYNC_AT,
            COLUMN_PRIORITY,
            COLUMN_ISRESERVABLE,
            COLUMN_BUNDLE,
            COLUMN_RUNNING_REPORTS,
            COLUMN_CODE
    };

    /**
     * Four columns are NOT NULL (project_id, project_title, created_at, title), so an insert that
     * omits any of them fails. _id is INTEGER PRIMARY KEY, which SQLite uses as the rowid, so an
     * insert without it gets a new id. Both geo_object_id and geo_sector_id reference
     * geo_objects(_id), and geo is 0 when an insert leaves it out.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_TASKS + "("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_PROJECT_ID + " integer not null, "
            + COLUMN_PROJECT_TITLE + " text not null, "
            + COLUMN_PROJECT_DESCRIPTION + " text, "
            + COLUMN_CODE + " text, "
            + COLUMN_RUNNING_REPORTS + " integer, "
            + COLUMN_CREATED_AT + " integer not null, "
            + COLUMN_UPDATED_AT + " integer, "
            + COLUMN_RESERVE_EXPIRE_AT + " integer, "
            + COLUMN_ISRESERVABLE + " integer, "
            + COLUMN_BUNDLE + " text, "
            + COLUMN_PAYMENT + " integer, "
            + COLUMN_RATING_AWARD + " integer, "
            + COLUMN_TITLE + " text not null, "
            + COLUMN_DESCRIPTION + " text, "
            + COLUMN_USER_ID + " integer, "
            + COLUMN_GEO_OBJECT_ID + " integer references geo_objects(_id), "
            + COLUMN_GEO_SECTOR_ID + " integer references geo_objects(_id), "
            + COLUMN_REPORTS_PER_USER + " integer, "
            + COLUMN_VARIABLES + " text, "
            + COLUMN_GEO + " integer default " + 0 + ", "
            + COLUMN_LAST_SYNC_AT + " integer, "
            + COLUMN_PRIORITY + " integer, "
            + COLUMN_AVAILABILITY_STATUS + " text"
            + ");";


    /**
     * The statement has no IF NOT EXISTS, so it throws if a tasks table already exists; onUpgrade
     * renames or drops the old table before calling this.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from 117 keeps existing rows. It renames the table, recreates it, copies
        // the rows back, then drops the copy.
        if (oldVersion == 117 && newVersion >= 118) {
            // Renaming first frees the name for onCreate, whose plain CREATE would otherwise fail,
            // and keeps the old rows readable for the copy.
            db.execSQL("ALTER TABLE " + TABLE_TASKS + " RENAME TO " + TABLE_TASKS + "_temp");
            onCreate(db);

            // Copies 23 of the 24 columns by name, so the column order in either table does not
            // matter. code is not in the list, so every copied row has code NULL. The old table
            // must have each listed column or the statement fails.
            db.execSQL("INSERT INTO " + TABLE_TASKS + "(_id, runningreports, bundle, reservable, availability_status, created_at, description, geo, geo_object_id, geo_sector_id, last_sync_at, payment, priority, project_description, project_id, project_title, title, rating_award, reports_per_user, updated_at, reserve_expire_at, user_id, variables)" +
                    " SELECT _id, runningreports, bundle, reservable, availability_status, created_at, description, geo, geo_object_id, geo_sector_id, last_sync_at, payment, priority, project_description, project_id, project_title, title, rating_award, reports_per_user, updated_at, reserve_expire_at, user_id, variables FROM " + TABLE_TASKS + "_temp");

            // The renamed copy is dropped only after the INSERT has run, so the rows are in one of
            // the two tables at each step.
            db.execSQL("DROP TABLE " + TABLE_TASKS + "_temp");
        } else if (oldVersion < 118) {
            // This branch handles any old version below 118 except the 117 case above. For
            // example, 116 to 120 lands here and loses all rows, while 118 to 120 matches neither
            // branch and changes nothing.
            Log.w(TasksTable.class.getName(), "Upgrading database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");
            // IF EXISTS lets the drop succeed when the table was never created, so onCreate then
            // always finds the name free.
            db.execSQL("drop table if exists " + TABLE_TASKS);
            onCreate(db);
        }
    }

}
