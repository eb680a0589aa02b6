/*
 * Stores a plain text answer directly as the inherited value string; counter elements and elements
 * with format digits also have the text checked as a number against the element's min and max.
 */
package ru.cyvino.database.model.answer;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONException;

import ru.cyvino.database.model.element.Element;
import ru.cyvino.utils.MAStringUtils;

public class AnswerInput extends Answer {

    private String text;

    public AnswerInput(Context context, long reportId, Element element) {
        super(context, reportId, element);
    }

    public AnswerInput(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        saveToDB();
    }

    @Override
    protected void saveValue() throws JSONException {
        value = text;
    }

    @Override
    protected void restoreValue() throws JSONException {
        text = value;
    }

    @Override
    public boolean isValid() {
        // Counter type and digits format both take the numeric path; every other input only needs
        // non-empty text.
        if (element.getType().equals("counter")
                || !MAStringUtils.isEmpty(element.getFormat()) && element.getFormat().equals("digits")) {
            if (text == null) {
                return false;
            }
            if (text.equals("")) {
                return false;
            }

            boolean valid = true;
            float value;
            try {
                // Integer parsing is tried first; decimal text such as "2.5" falls through to
                // Float, and anything else is invalid.
                value = Integer.parseInt(this.text);
            } catch (NumberFormatException ex) {
                try {
                    value = Float.parseFloat(this.text);
                } catch (NumberFormatException e) {
                    return false;
                }
            }

            int max = element.getMax();
            int min = element.getMin();
            // Bounds with max below min are ignored, so any parsable number passes.
            if (max < min) {
                return true;
            }
            // A bound of 0 means no bound. Example: min 5, max 10 rejects "12" and "3" but accepts
            // "7.5"; min 0, max 10 accepts "-4".
            if (min != 0 && value < min) valid = false;
            if (max != 0 && value > max) valid = false;

            return valid;
        } else {
            return !(text == null || "".equals(text));
        }
    }

    @Override
    public boolean isEmpty() {
        return !isValid();
    }

    @Override
    protected Object serializeValue() {
        // Exports the stored value text, not the text field, so it reflects the last save.
        return value;
    }

    @Override
    public String getAnswerAsTextValue() {
        return text;
    }
}
