/*
 * Stands for a form element with no visible input: getView returns a zero-size layout and copies
 * the element's fixed value into the answer as its text. The value comes from the JSON "value" key
 * or the "element_text" column and is written back to that column; both fill paths mark the
 * element not required.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerInput;

public class ElementHidden extends Element {
	private String value;

	protected ElementHidden(Context context, JSONObject json, String formCreateDate, String clientLocalDbUpdateDate)
            throws JSONException {
		super(context, json, formCreateDate, clientLocalDbUpdateDate);
	}

	protected ElementHidden(Context context, Cursor cursor){
		super(context, cursor);
	}

	@Override
	public View getView(Activity context, Answer answer) {
		LinearLayout view = new LinearLayout(context);
		// Zero width and height keep the element in the step layout without taking space. Each
		// render overwrites the answer's text with the stored value, and the answer must be an
		// AnswerInput.
		view.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        ((AnswerInput) answer).setText(value);
		return view;
	}

	@Override
	protected void fillWithJSON(JSONObject json) throws JSONException {
		super.fillWithJSON(json);
		// getString throws JSONException when "value" is missing, which fails the whole element
		// parse.
		value = json.getString("value");
        setRequired(false);
    }

	@Override
	protected void fillWithCursor(Cursor cursor) {
		super.fillWithCursor(cursor);
		value = cursor.getString(cursor.getColumnIndexOrThrow("element_text"));
		setRequired(false);
	}

	@Override
	public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("element_text", value);
        return contentValues;
    }

	public String getValue() {
		return value;
	}
	
	public void setValue(String value){
		this.value = value;
	}
}
