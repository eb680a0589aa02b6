/*
 * Base for choice elements: after the superclass constructor has run, it splits the inherited
 * multipleValues string on ';' into a mutable options list that subclasses use.
 */
package ru.cyvino.database.model.element;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ElementSelect extends Element {
	protected List<String> options;

	protected ElementSelect(Context context, JSONObject json, String taskId, String flowId)
			throws JSONException {
		super(context, json, taskId, flowId);
		loadOptions();
	}

	protected ElementSelect(Context context, Cursor cursor) {
		super(context, cursor);
		loadOptions();
	}

	private void loadOptions() {
		// A null string gives no options; "x;y;" gives [x, y] because split drops trailing empty
		// strings.
		String[] optionsArray = multipleValues == null ? new String[]{} : multipleValues.split(";");
		options = new ArrayList<String>(Arrays.asList(optionsArray));
	}

	public List<String> getOptions() {
		// Guards against options being read before the constructor has assigned it.
		if (options == null) {
			options = new ArrayList<String>();
		}

		return options;
	}
}
