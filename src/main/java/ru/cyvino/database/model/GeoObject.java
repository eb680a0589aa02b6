/*
 * Models one geographic point with its address parts. It is built from server JSON or from a
 * database row and written back as ContentValues at the geo objects URI. loadById rebuilds a
 * single object by querying that URI for its _id. Identity is the id alone, which equals and
 * hashCode share.
 */
package ru.cyvino.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.table.GeoObjectsTable;

/**
 * The geo object model class
 */
public class GeoObject extends DBObject {

	private long id;
	private double ltd;
	private double lgt;
	private String country;
	private String region;
	private String city;
	private String street;
	private String house;
	private String comments;
    /**
     * title is public, unlike the other fields, but it is read and written together with them.
     */
    public String title;
	private long accuracy;
	
	public GeoObject(Context context, JSONObject json) throws JSONException {
		super(context, json);
	}

	public GeoObject(Context context, Cursor cursor) {
		super(context, cursor);
	}

    public static GeoObject loadById(Context context, long id){
        // The selection uses a ? placeholder, and the id is passed as a string argument.
        Cursor cursor = context.getContentResolver().query(ProjectContentProvider.GEO_OBJECTS_CONTENT_URI,
                GeoObjectsTable.ALL_COLUMNS, "_id=?", new String[] {String.valueOf(id)}, null);

        GeoObject result = null;

        // Returns null when no row has that id; otherwise only the first row is used.
        if(cursor.moveToFirst()) result = new GeoObject(context, cursor);

        // The cursor is closed in both cases, after the object has copied its values out.
        cursor.close();
        return result;
    }


    @Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();

		// These keys match the columns read in fillWithCursor, so a saved object can be reloaded
		// unchanged.
		values.put("_id", id);
		values.put("ltd", ltd);
		values.put("lgt", lgt);
		values.put("country", country);
		values.put("region", region);
		values.put("city", city);
		values.put("street", street);
		values.put("house", house);
		values.put("comments", comments);
		values.put("accuracy", accuracy);
        values.put("title", title);

		return values;
	}

	@Override
	public Uri getDBContentUri() {
		return ProjectContentProvider.GEO_OBJECTS_CONTENT_URI;
	}

	@Override
	protected void fillWithJSON(JSONObject json) throws JSONException {
		// id, ltd and lgt are required: getLong and getDouble throw JSONException when the key is
		// missing or not numeric, which aborts construction.
		id = json.getLong("id");
		ltd = json.getDouble("ltd");
		lgt = json.getDouble("lgt");
		// optString gives an empty string for a missing key, so these fields are "" rather than
		// null for JSON-built objects, while a cursor can yield null for a NULL column.
		country = json.optString("country");
		region = json.optString("region");
		city = json.optString("city");
		street = json.optString("street");
		house = json.optString("house");
		comments = json.optString("comments");
		// accuracy defaults to 0 when the key is absent.
		accuracy = json.optLong("accuracy");
        title = json.optString("title");
	}

	@Override
	protected void fillWithCursor(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		ltd = cursor.getDouble(cursor.getColumnIndexOrThrow("ltd"));
		lgt = cursor.getDouble(cursor.getColumnIndexOrThrow("lgt"));
		country = cursor.getString(cursor.getColumnIndexOrThrow("country"));
		region = cursor.getString(cursor.getColumnIndexOrThrow("region"));
		city = cursor.getString(cursor.getColumnIndexOrThrow("city"));
		street = cursor.getString(cursor.getColumnIndexOrThrow("street"));
		house = cursor.getString(cursor.getColumnIndexOrThrow("house"));
		comments = cursor.getString(cursor.getColumnIndexOrThrow("comments"));
		accuracy = cursor.getLong(cursor.getColumnIndexOrThrow("accuracy"));
        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
	}

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false; otherwise only the ids are
        // compared.
        return (o instanceof GeoObject) && ((GeoObject)o).getId() == this.getId();
    }

    @Override
    public int hashCode() {
        // Uses the same folding of the id's high half XOR low half as the other models.
        return (int) (id ^ (id >>> 32));
    }

    public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public double getLtd() {
		return ltd;
	}

	public void setLtd(double ltd) {
		this.ltd = ltd;
	}

	public double getLgt() {
		return lgt;
	}

	public void setLgt(double lgt) {
		this.lgt = lgt;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getHouse() {
		return house;
	}

	public void setHouse(String house) {
		this.house = house;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public long getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(long accuracy) {
		this.accuracy = accuracy;
	}

}
