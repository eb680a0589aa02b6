/*
 * Models an area with address fields and a polygon of coordinate pairs, converting between server
 * JSON, a database row and ContentValues for the geo sectors URI. The polygon is kept as a list of
 * two-element double arrays. It arrives from JSON as nested arrays, is stored in the database as
 * one semicolon-separated string, and is parsed back from that string when read from a cursor.
 * loadById fetches one sector by _id, and identity is the id alone.
 */
package ru.cyvino.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.table.GeoSectorsTable;

/**
 * The geo sector model class
 */
public class GeoSector extends DBObject {

    private long id;
    private double ltd;
    private double lgt;
    private String country;
    private String region;
    private String city;
    private String comments;
    public String street;
    private String description;
    public String title;
    private long radius;
    private List<double[]> polygon;

    public GeoSector(Context context, JSONObject json) throws JSONException {
        super(context, json);
    }

    public GeoSector(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public static GeoSector loadById(Context context, long id){
        Cursor cursor = context.getContentResolver().query(ProjectContentProvider.GEO_SECTORS_CONTENT_URI, GeoSectorsTable.ALL_COLUMNS, "_id=?",
                new String[]{String.valueOf(id)}, null);

        GeoSector result = null;
        // Returns null when no row matches; the cursor is closed before returning either way.
        if(cursor.moveToFirst()) result = new GeoSector(context, cursor);

        cursor.close();
        return result;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("_id", id);
        contentValues.put("ltd", ltd);
        contentValues.put("lgt", lgt);
        contentValues.put("country", country);
        contentValues.put("region", region);
        contentValues.put("title", title);
        contentValues.put("city", city);
        contentValues.put("street", street);
        contentValues.put("comments", comments);
        contentValues.put("description", description);
        contentValues.put("radius", radius);
        // polygon must be set and hold at least one point before saving, because
        // deserializePolygon iterates it and then removes the last ';' it appended.
        contentValues.put("polygon", deserializePolygon());

        return contentValues;
    }

    @Override
    public Uri getDBContentUri() {
        return ProjectContentProvider.GEO_SECTORS_CONTENT_URI;
    }

    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        this.id = json.getLong("id");
        // Unlike id, the centre coordinates are optional here and default to 0.
        this.ltd = json.optDouble("ltd", 0);
        this.lgt = json.optDouble("lgt", 0);
        this.country = json.optString("country");
        this.region = json.optString("region");
        this.city = json.optString("city");
        this.comments = json.optString("comments");
        this.description = json.optString("description");
        this.radius = json.optLong("radius");
        this.title = json.optString("title");
        this.street = json.optString("street");
        // "polygon" is required, and a missing key throws JSONException.
        this.polygon = serializePolygonFromJSON(json.getJSONArray("polygon"));
    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        this.ltd = cursor.getDouble(cursor.getColumnIndexOrThrow("ltd"));
        this.lgt = cursor.getDouble(cursor.getColumnIndexOrThrow("lgt"));
        this.country = cursor.getString(cursor.getColumnIndexOrThrow("country"));
        this.region = cursor.getString(cursor.getColumnIndexOrThrow("region"));
        this.city = cursor.getString(cursor.getColumnIndexOrThrow("city"));
        this.comments = cursor.getString(cursor.getColumnIndexOrThrow("comments"));
        this.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        this.radius = cursor.getLong(cursor.getColumnIndexOrThrow("radius"));
        // Expects a non-null string of alternating coordinate values, in the form
        // deserializePolygon writes.
        this.polygon = serializePolygonFromCursor((cursor.getString(cursor.getColumnIndexOrThrow("polygon"))));
        this.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        this.street = cursor.getString(cursor.getColumnIndexOrThrow("street"));
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof GeoSector) && ((GeoSector)o).getId() == this.getId();
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    /** Joins the polygon points into a "lat;lng;lat;lng" string */
    private String deserializePolygon() {
        // Example: points [55.7, 37.6] and [55.8, 37.7] build "55.7;37.6;55.8;37.7;", and deleting
        // the last ';' gives "55.7;37.6;55.8;37.7".
        StringBuilder sb = new StringBuilder();
        double[] tmpCoords;
        for(double[] coords : polygon) {
            tmpCoords = coords;
            // Each point contributes only its elements 0 and 1; any further array elements are
            // dropped.
            sb.append(tmpCoords[0] + ";" + tmpCoords[1] + ";");
        }
        // Only the final separator is removed, so exactly one ';' remains between consecutive
        // values.
        sb.deleteCharAt(sb.lastIndexOf(";"));

        return sb.toString();
    }

    private List<double[]> serializePolygonFromCursor(String string) {
        // Reads tokens in pairs: "55.7;37.6;55.8;37.7" splits into four tokens, giving points
        // [55.7, 37.6] and [55.8, 37.7]. The token count must be even, or coords[i+1] is out of
        // range on the last pass.
        String[] coords = string.split(";");
        List<double[]> result = new ArrayList<double[]>();

        for(int i = 0; i < coords.length; i++) {
            result.add(new double[] {Double.valueOf(coords[i]), Double.valueOf(coords[i+1])});
            // Together with the loop's own i++, this moves forward two tokens for each point.
            i++;
        }

        return result;
    }

    private List<double[]> serializePolygonFromJSON(JSONArray coordsArray) throws JSONException {
        // Only the first inner array is read: for [[[55.7,37.6],[55.8,37.7]],[...]] later elements
        // are ignored, and each point's first two numbers become one entry.
        coordsArray = coordsArray.getJSONArray(0);
        List<double[]> result = new ArrayList<double[]>();

        int i;
        for(i = 0; i < coordsArray.length(); i++) {
            JSONArray coords = coordsArray.getJSONArray(i);
            result.add(new double[] {coords.getDouble(0), coords.getDouble(1)});
        }

        return result;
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

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getRadius() {
        return radius;
    }

    public void setRadius(long radius) {
        this.radius = radius;
    }

    public List<double[]> getPolygon() {
        return polygon;
    }

    public void setPolygon(List<double[]> polygon) {
        this.polygon = polygon;
    }

}
