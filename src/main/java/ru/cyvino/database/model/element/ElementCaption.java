/*
 * Renders a caption element as a read-only label: the element's text, trimmed, is placed into the
 * caption layout, and the given answer is not used.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.database.model.answer.Answer;

public class ElementCaption extends ElementText {

    protected ElementCaption(Context context, JSONObject input, String reportId, String serial) throws JSONException {
        super(context, input, reportId, serial);
    }

    protected ElementCaption(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public View getView(Activity context, Answer answer) {
        LayoutInflater inflater = context.getLayoutInflater();
        ViewGroup wrapper = (ViewGroup) inflater.inflate(R.layout.step_element_caption, null);
        ((TextView)wrapper.findViewById(R.id.element_caption)).setText(getText().trim());
        return wrapper;
    }


}
