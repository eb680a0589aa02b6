/*
 * Defines the geo_objects table, an integer-keyed list of rows with lgt, ltd, address parts,
 * comments, a title and accuracy, and rebuilds it empty on upgrades from versions before 117.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class GeoObjectsTable {

    public static final String TABLE_NAME = "geo_objects";
    /**
     * An integer primary key is SQLite's rowid, so an insert without _id gets the next free id.
     */
    public static final String COLUMN_ID = BaseColumns._ID;
    /**
     * lgt and ltd are the only NOT NULL columns apart from the key; every address field may be
     * empty.
     */
    public static final String COLUMN_LGT = "lgt";
    public static final String COLUMN_LTD = "ltd";
    public static final String COLUMN_COUNTRY = "country";
    public static final String COLUMN_REGION = "region";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_STREET = "street";
    public static final String COLUMN_HOUSE = "house";
    public static final String COLUMN_COMMENTS = "comments";
    public static final String COLUMN_ACCURACY = "accuracy";
    public static final String COLUMN_TITLE = "title";
    
    /**
     * Projection of all eleven created columns. It places ltd before lgt, so a reader that uses
     * positions rather than names must follow this order.
     */
    public static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_LTD, COLUMN_LGT, COLUMN_COUNTRY, COLUMN_REGION, COLUMN_CITY, COLUMN_STREET, COLUMN_HOUSE, COLUMN_COMMENTS, COLUMN_ACCURACY, COLUMN_TITLE};

    // Database creation SQL statement
    private static final String DATABASE_GEO_OBJECTS_CREATE = "create table " + TABLE_NAME
	    + "(" + COLUMN_ID + " integer primary key, "
	    + COLUMN_LTD + " real not null, "
	    + COLUMN_LGT + " real not null, "
	    + COLUMN_COUNTRY + " text, "
	    + COLUMN_REGION + " text, "
	    + COLUMN_CITY + " text, "
	    + COLUMN_STREET + " text, "
	    + COLUMN_HOUSE + " text, "
	    + COLUMN_COMMENTS + " text, "
	    + COLUMN_TITLE + " text, "
	    + COLUMN_ACCURACY + " integer"
	    + ");";

    public static void onCreate(SQLiteDatabase database) {
	database.execSQL(DATABASE_GEO_OBJECTS_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion,	int newVersion) {
		// Versions 117 and later keep the table and its rows; older ones lose every stored object.
		if (oldVersion < 117) {
			Log.w(GeoObjectsTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
			db.execSQL("drop table if exists " + TABLE_NAME);
			onCreate(db);
		}
	}
}
