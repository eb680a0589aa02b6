/*
 * Keeps a table element's answer as a map from each row key to the list of selected column
 * indices, and mirrors that map in the inherited value string as JSON. saveValue and
 * serializeValue both build their output through selectedOptionsToJsonArray, and restoreValue
 * rebuilds the map from value. The map and value therefore only agree right after one of these
 * runs.
 */
package ru.cyvino.database.model.answer;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.element.ElementTable;

public class AnswerTable extends Answer {
	
	/**
	 * Maps each row key to its selected column indices; a row with an empty list makes isValid
	 * return false.
	 */
	public HashMap<String, ArrayList<Integer>> selectedValues;
	
	/**
	 * Seeds one empty list for each key of the ElementTable, so a new answer for a table with any
	 * rows starts invalid. saveValue then writes that state to value, and any exception it throws
	 * is ignored.
	 */
	protected AnswerTable(Context context, long reportId, Element element) {
		super(context, reportId, element);
		
		ElementTable el = (ElementTable) element;
		selectedValues = new HashMap<String, ArrayList<Integer>>();
		for (String key : el.keys) {
			selectedValues.put(key, new ArrayList<Integer>());
		}
		try {saveValue();} catch (Exception e) {};
	}
	
	protected AnswerTable(Context context, Cursor cursor) {
		super(context, cursor);
	}
	
	@Override
	protected void saveValue() throws JSONException {
		value = selectedOptionsToJsonArray().toString();
	}

	@Override
	protected void restoreValue() throws JSONException {
		selectedValues = new HashMap<String, ArrayList<Integer>>();
		// With no stored value the map stays empty rather than being seeded with the table keys,
		// so isValid then returns true.
		if (value == null) return;
		
		JSONArray array = new JSONArray(value);
		int size = array.length();
		
		for (int i = 0; i < size; i++) {
			JSONObject item = array.optJSONObject(i);
			String key = item.optString("key");
			JSONArray valuesArray = item.optJSONArray("values");
			ArrayList<Integer> indicesArray = new ArrayList<Integer>();
			for (int j = 0; j < valuesArray.length(); j++)
				indicesArray.add(valuesArray.optInt(j));
			selectedValues.put(key, indicesArray);
		}
	}
	
	
	@Override
	public String getAnswerAsTextValue() {
		return "";
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
	
	@Override
	public boolean isValid() {
		// every row needs at least one selected column
		for (String key : selectedValues.keySet()) {
			if (selectedValues.get(key).size() == 0)
				return false;
		}
		
		return true;
	}
	
	@Override
	protected Object serializeValue() throws JSONException {
		return selectedOptionsToJsonArray();
	}
	
	/**
	 * Rows follow HashMap iteration order, not table order; for example {r1=[0,2]} becomes
	 * [{"key":"r1","values":[0,2]}].
	 */
	private JSONArray selectedOptionsToJsonArray() throws JSONException {
		JSONArray array = new JSONArray();
		for (String key : selectedValues.keySet()) {
			JSONObject rowObject = new JSONObject();
			rowObject.put("key", key);
			JSONArray columns = new JSONArray();
			ArrayList<Integer> selectedColumns = selectedValues.get(key);
			for (int i = 0; i < selectedColumns.size(); i++) {
				columns.put(selectedColumns.get(i));
			}
			rowObject.put("values", columns);
			array.put(rowObject);
		}
		return array;
	}
}
