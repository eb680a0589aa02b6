/*
 * Keeps the list of photo paths taken for an element, stored as a JSON array string, and mirrors
 * each path in a Media record tied to the report. Adding and removing paths save the answer and
 * add or delete the matching Media row. Validity is the photo count checked against the element's
 * min and max.
 */
package ru.cyvino.database.model.answer;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.cyvino.database.model.Media;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.element.ElementPhoto;

public class AnswerPhoto extends Answer {

    /**
     * Set by restoreValue or saveValue; null before either has run.
     */
    List<String> uris;

    public AnswerPhoto(Context context, long reportId, Element element) {
        super(context, reportId, element);
    }

    public AnswerPhoto(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public List<String> getUris() {
        return uris;
    }

    public void addUri(String uri) {
        uris.add(uri);
        saveToDB();

        // The Media row is created only once per path, so adding the same path twice gives one
        // record but two list entries.
        if (!Media.existPath(mContext, uri)) {
            Media media = new Media(mContext, null);
            media.setPath(uri);
            media.setReportId(getReportId());
            media.saveToDB();
        }
    }

    public void removeUri(String uri) {
        // The Media row is deleted first; then only the first matching list entry is removed.
        Media.removeByPath(mContext, uri);
        uris.remove(uri);
        saveToDB();
    }

    public void removeUri(int index) {
        Media.removeByPath(mContext, uris.get(index));
        uris.remove(index);
        saveToDB();
    }

    public void clearUris() {
        // Deletes every Media row but does not call saveToDB, so the stored value keeps the old
        // paths until the next save.
        for (int i = 0; i < uris.size(); i++) {
            Media.removeByPath(mContext, uris.get(i));
        }
        uris = new ArrayList<>();
    }

    @Override
    protected void saveValue() throws JSONException {
        if (uris == null) {
            uris = new ArrayList<>();
        }
        JSONArray urisArray = new JSONArray();
        for (String uri : uris) {
            urisArray.put(uri);
        }
        value = urisArray.toString();
    }

    @Override
    protected void restoreValue() throws JSONException {
        uris = new ArrayList<>();

        if (value == null) return;

        JSONArray urisArray = new JSONArray(value);
        for (int i = 0, len = urisArray.length(); i < len; i++) {
            uris.add(urisArray.getString(i));
        }
    }

    @Override
    public boolean isValid() {
        // Both bounds are inclusive; the element must be an ElementPhoto or the cast throws
        // ClassCastException.
        ElementPhoto element = (ElementPhoto) getElement();
        return uris.size() >= element.getMin() && uris.size() <= element.getMax();
    }

    @Override
    public boolean isEmpty() {
        return uris.isEmpty();
    }

    @Override
    protected Object serializeValue() throws JSONException {
        JSONArray urisArray = new JSONArray();
        for (String uri : uris) {
            // Example: "/storage/app/img_1.jpg" becomes "img_1.jpg"; a path without '/' is kept
            // whole because lastIndexOf returns -1.
            urisArray.put(uri.substring(uri.lastIndexOf('/') + 1)); // сохраняем только имя файла
        }
        return urisArray;
    }

    @Override
    public String getAnswerAsTextValue() {
        return "";
    }
}
