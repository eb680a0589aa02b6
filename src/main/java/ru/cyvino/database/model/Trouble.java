/*
 * Groups the elements recorded for one step and stores them under the troubles and elements
 * content URIs. Built from JSON, it saves each element to the database while parsing. Built from a
 * cursor, it reloads its elements by step and trouble id. loadTrouble finds the one for a step,
 * and serialize turns it back into JSON, serializing each element for a report task.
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
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.table.ElementsTable;
import ru.cyvino.database.table.TroublesTable;

public class Trouble extends DBObject {
    private String id;
    private String stepId;

    private List<Element> elements;

    public Trouble(Context context, JSONObject data, String stepId) throws JSONException {
        super(context, data);

        this.stepId = stepId;
        // The id is the step id itself, so Element.fromJSON and getContentValues receive the same
        // string twice.
        this.id = stepId;
        elements = new ArrayList<>();

        // optJSONArray returns null when the key is absent or not an array, which leaves the
        // element list empty.
        JSONArray jsonElements = data.optJSONArray("elements");
        if (jsonElements != null) {
            for (int i = 0, max = jsonElements.length(); i < max; i++) {
                Element element = Element.fromJSON(context, jsonElements.getJSONObject(i), stepId, id);
                // Сохраняем элемент в БД
                element.saveToDB();
                elements.add(element);
            }
        }
    }

    public Trouble(Context context, Cursor cursor) {
        super(context, cursor);

        // loadElements filters on stepId and id, so both must already hold the row's values when
        // it runs.
        elements = loadElements();
    }

    private List<Element> loadElements() {
        Cursor cursor = mContext.getContentResolver().query(ProjectContentProvider.ELEMENTS_CONTENT_URI,
                ElementsTable.ALL_COLUMNS, "step_id=? AND trouble_id=?", new String[] {stepId, id}, null);

        List<Element> elements = new ArrayList<>();
        while(cursor.moveToNext()) {
            elements.add(Element.fromCursor(this.mContext, cursor));
        }

        cursor.close();

        return elements;
    }

    public static Trouble loadTrouble(Context context, String stepId) {
        Cursor cursor = context.getContentResolver().query(ProjectContentProvider.TROUBLES_CONTENT_URI,
                TroublesTable.ALL_COLUMNS, "step_id=?",
                new String[]{stepId}, null);

        Trouble trouble = null;
        // Only the first matching row is used; with no match the method returns null.
        if (cursor.moveToFirst()) {
            trouble = new Trouble(context, cursor);
        }

        cursor.close();
        return trouble;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // Only the two keys are stored; elements live in their own table and are saved by the JSON
        // constructor.
        values.put("_id", id);
        values.put("step_id", stepId);

        return values;
    }

    @Override
    public Uri getDBContentUri() {
        return ProjectContentProvider.TROUBLES_CONTENT_URI;
    }

    @Override
    protected void fillWithJSON(JSONObject data) throws JSONException {

    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        stepId = cursor.getString(cursor.getColumnIndexOrThrow("step_id"));
    }

    /**
     * The output has an elements array in list order and step_id; the trouble id itself is not
     * included.
     */
    public JSONObject serialize(long reportTaskId) throws JSONException {
        JSONObject jsonTrouble = new JSONObject();

        JSONArray jsonElements = new JSONArray();
        jsonTrouble.put("elements", jsonElements);

        jsonTrouble.put("step_id", stepId);
        for (Element element : elements) {
            jsonElements.put(element.serialize(reportTaskId));
        }

        return jsonTrouble;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    public List<Element> getElements() {
        return elements;
    }
}
