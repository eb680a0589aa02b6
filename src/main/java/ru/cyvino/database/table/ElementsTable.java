/*
 * Defines the elements table's name, column names, projection and creation SQL; COLUMN_TEXT maps
 * to the column "element_text". On upgrades from versions before 117 the table is rebuilt empty,
 * and later versions are left untouched.
 */
package ru.cyvino.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class ElementsTable {

    public static final String TABLE_ELEMENTS = "elements";
    /**
     * The creation SQL makes _id a text NOT NULL primary key. Unlike an integer key, SQLite does
     * not fill it in, so each insert must supply it.
     */
    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_FORMAT = "format";
    /**
     * type, together with position, is declared NOT NULL, so an insert lacking either fails.
     */
    public static final String COLUMN_TYPE = "type";
    /**
     * step_id and trouble_id are text references to steps and troubles; both may be NULL.
     */
    public static final String COLUMN_STEP_ID = "step_id";
	public static final String COLUMN_TROUBLE_ID = "trouble_id";
    public static final String COLUMN_REQUIRED = "required";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_LABEL = "label";

    public static final String COLUMN_PLACEHOLDER = "placeholder";
    public static final String COLUMN_MIN = "min";
    public static final String COLUMN_MAX = "max";
    
    //spinner
    public static final String COLUMN_OPTIONS = "options";
    public static final String COLUMN_GOTO = "goto";
    
    //photo
    public static final String COLUMN_IMAGE_NAME = "image_name";

    //label
    public static final String COLUMN_TEXT = "element_text";
    
    //multiple choice
    public static final String COLUMN_MULTIPLE_VALUES = "multiple_values";
    
	public static final String COLUMN_FROM_GALLERY = "from_gallery";
	public static final String COLUMN_HUMAN_NAME = "human_name";
	public static final String COLUMN_RADIUS = "radius";
    
    /**
     * Projection used for element queries; it lists every column the creation SQL defines.
     */
    public static final String[] ALL_COLUMNS = {COLUMN_ID,
    	COLUMN_KEY, COLUMN_FORMAT, COLUMN_TYPE, COLUMN_STEP_ID,
		COLUMN_TROUBLE_ID, COLUMN_REQUIRED,
    	COLUMN_POSITION, COLUMN_LABEL, COLUMN_PLACEHOLDER,
    	COLUMN_MIN, COLUMN_MAX,
    	COLUMN_IMAGE_NAME, COLUMN_TEXT, COLUMN_MULTIPLE_VALUES, 
		COLUMN_FROM_GALLERY,
		COLUMN_RADIUS,
		COLUMN_HUMAN_NAME,
    	COLUMN_MIN, COLUMN_MAX,
    	COLUMN_GOTO,
    	COLUMN_OPTIONS};

    // Database creation SQL statement
    private static final String DATABASE_STEPS_CREATE = "create table " + TABLE_ELEMENTS
	    + "(" + COLUMN_ID + " text not null primary key, "
	    + COLUMN_KEY + " text, "
	    + COLUMN_FORMAT + " text, "
	    + COLUMN_TYPE + " text not null, "
	    + COLUMN_STEP_ID + " text REFERENCES steps(_id), "
	    + COLUMN_POSITION + " integer NOT NULL, " 
	    + COLUMN_REQUIRED + " integer, " 
	    + COLUMN_LABEL + " test, "
	    + COLUMN_PLACEHOLDER + " text, "
	    + COLUMN_MIN + " integer, "
	    + COLUMN_MAX + " integer, "
	    + COLUMN_OPTIONS + " text, "
	    + COLUMN_GOTO + " integer, "
	    + COLUMN_IMAGE_NAME + " text, "
	    + COLUMN_TEXT + " text, "
	    + COLUMN_MULTIPLE_VALUES + " text, "
	    + COLUMN_FROM_GALLERY + " integer, "
		+ COLUMN_HUMAN_NAME + " text, "
		+ COLUMN_RADIUS + " integer, "
		+ COLUMN_TROUBLE_ID + " text REFERENCES troubles(_id)"
		+ ");";

    public static void onCreate(SQLiteDatabase database) {
	database.execSQL(DATABASE_STEPS_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Below 117 the table is dropped with its rows and recreated from the current SQL. From
		// 117 on no statement runs, so a table created at 117 or later keeps the columns it was
		// created with.
		if (oldVersion < 117) {
			Log.w(ElementsTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
			db.execSQL("drop table if exists " + TABLE_ELEMENTS);
			onCreate(db);
		}
	}
}
