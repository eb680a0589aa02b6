/*
 * Defines the geo_sectors table, which holds lgt and ltd, a radius, required polygon text, address
 * parts, comments and a description per row. The table is rebuilt empty on upgrades from versions
 * before 117.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Database table for location bounds
 */
public class GeoSectorsTable {

	public static final String TABLE_NAME = "geo_sectors";
	/**
	 * integer primary key makes _id the rowid, so an insert without it is assigned one.
	 */
	public static final String COLUMN_ID = BaseColumns._ID;
	public static final String COLUMN_LGT = "lgt";
	public static final String COLUMN_LTD = "ltd";
	public static final String COLUMN_COUNTRY = "country";
	public static final String COLUMN_REGION = "region";
	public static final String COLUMN_CITY = "city";
	public static final String COLUMN_COMMENTS = "comments";
	public static final String COLUMN_RADIUS = "radius";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_STREET = "street";
	public static final String COLUMN_DESCRIPTION = "description";
	/**
	 * polygon is NOT NULL alongside ltd and lgt, so a sector row cannot be inserted without
	 * polygon text even when a radius is given.
	 */
	public static final String COLUMN_POLYGON = "polygon";

	/**
	 * Projection of all twelve created columns, in an order unlike the creation SQL.
	 */
	public static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_LTD, COLUMN_LGT, COLUMN_COUNTRY, COLUMN_REGION,
		COLUMN_CITY, COLUMN_COMMENTS, COLUMN_DESCRIPTION, COLUMN_RADIUS, COLUMN_POLYGON, COLUMN_TITLE, COLUMN_STREET};

	// Database creation SQL statement
	private static final String DATABASE_GEO_SECTORS_CREATE = "create table " + TABLE_NAME
		+ "(" + COLUMN_ID + " integer primary key, "
		+ COLUMN_LTD + " real not null, "
		+ COLUMN_LGT + " real not null, "
		+ COLUMN_COUNTRY + " text, "
		+ COLUMN_REGION + " text, "
		+ COLUMN_TITLE + " text, "
		+ COLUMN_CITY + " text, "
		+ COLUMN_COMMENTS + " text, "
		+ COLUMN_DESCRIPTION + " text, "
		+ COLUMN_RADIUS + " integer, "
		+ COLUMN_STREET + " text, "
		+ COLUMN_POLYGON + " text not null"
		+ ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_GEO_SECTORS_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Older databases lose every stored sector; from 117 on the table and its rows are kept.
		if (oldVersion < 117) {
			Log.w(GeoSectorsTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
			db.execSQL("drop table if exists " + TABLE_NAME);
			onCreate(db);
		}
	}
}
