/*
 * Shared base for media elements that adds a min and max count to the fields inherited from
 * Element. The counts are read from JSON or a database cursor, written back to ContentValues and
 * to serialized JSON, and exposed through the getMin and getMax overrides.
 */
package ru.cyvino.database.model.element;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ElementMedia extends Element {
    protected int min;
    protected int max;

    protected ElementMedia(Context context, JSONObject json, String type, String scenarioId) throws JSONException {
        super(context, json, type, scenarioId);
    }

    protected ElementMedia(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        super.fillWithJSON(json);
        min = json.optInt("min");
        max = json.optInt("max");
        // Required is derived only on the JSON path. optInt yields 0 for a missing key, so an
        // absent "min" makes the element optional.
        setRequired(min > 0);
    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        super.fillWithCursor(cursor);
        // getColumnIndexOrThrow makes the min and max columns mandatory for any cursor row loaded
        // this way.
        min = cursor.getInt(cursor.getColumnIndexOrThrow("min"));
        max = cursor.getInt(cursor.getColumnIndexOrThrow("max"));
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("min", min);
        values.put("max", max);
        return values;
    }

    @Override
    public JSONObject serialize(long reportId) throws JSONException {
        JSONObject json = super.serialize(reportId);

        json.put("min", min);
        json.put("max", max);

        return json;
    }

    @Override
    public int getMin()
    {
        return min;
    }

    @Override
    public int getMax()
    {
        return max;
    }

    public void setMin(int min)
    {
        this.min = min;
    }

    public void setMax(int max)
    {
        this.max = max;
    }
}
