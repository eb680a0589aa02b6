/*
 * Keeps the scanned codes for a barcode element as a list of strings, stored in value as a JSON
 * array. Each change to the list saves the answer at once, and validity checks the count against
 * the element's min and max.
 */
package ru.cyvino.database.model.answer;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.element.ElementBarcode;

public class AnswerBarcode extends Answer {
    private List<String> codes;

    public AnswerBarcode(Context context, long reportId, Element element) {
        super(context, reportId, element);
    }

    public AnswerBarcode(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public int getCodesCount() {
        return codes.size();
    }

    public void addCode(String code) {

        // A duplicate is not added, but the answer is saved either way, which refreshes its time.
        if(!codes.contains(code)) {
            codes.add(code);
        }

        saveToDB();
    }

    public void addCodes(List<String> codes) {
        // Replaces the existing codes
        this.codes.clear();

        this.codes.addAll(codes);
        saveToDB();
    }

    public void removeCode(String code) {
        codes.remove(code);
        // Сохраняет изменения
        saveToDB();
    }
    public void removeCode(int position) {
        // This overload removes by position, while removeCode(String) removes the first equal
        // code.
        codes.remove(position);
        // Сохраняет изменения
        saveToDB();
    }

    public void removeCodes() {
        codes = new ArrayList<>();
        // Clearing value has no lasting effect, because saveToDB runs saveValue, which writes an
        // empty array.
        value = null;
        // Сохраняет изменения
        saveToDB();
    }

    public boolean hasCode(String code) {
        for (String storedCode: codes) {
            if (storedCode.equals(code)) {
                return true;
            }
        }

        return false;
    }

    public List<String> getCodes() {
        return codes;
    }

    @Override
    protected void saveValue() throws JSONException {
        if (codes == null) {
            codes = new ArrayList<>();
        }

        JSONArray codesArray = new JSONArray();
        for (String code : codes) {
            codesArray.put(code);
        }

        value = codesArray.toString();
    }

    @Override
    protected void restoreValue() throws JSONException {
        codes = new ArrayList<>();

        if (value == null)
            return;

        JSONArray codesArray = new JSONArray(value);
        for (int i = 0; i < codesArray.length(); i++) {
            codes.add(codesArray.getString(i));
        }
    }

    @Override
    public boolean isValid() {
        ElementBarcode el = (ElementBarcode) getElement();
        // For example, with min 1 and max 5, zero codes or six codes are invalid.
        return !(codes.size() < el.getMin() || codes.size() > el.getMax());

    }

    @Override
    public boolean isEmpty() {
        return codes.isEmpty();
    }

    @Override
    protected Object serializeValue() throws JSONException {
        // Built from value, not from codes, so it reflects the state of the last save.
        return new JSONArray(value);
    }

    @Override
    public String getAnswerAsTextValue() {
        StringBuilder stringBuilder = new StringBuilder();
        if (codes.size() > 0) {
            for (int i = 0; i < codes.size(); i++) {
                // Each code gets its own line with a leading dash, so codes A and B give
                // "\n-A\n-B", and no codes give an empty string.
                stringBuilder.append("\n");
                stringBuilder.append("-");
                stringBuilder.append(codes.get(i));
            }
        }

        return stringBuilder.toString();
    }
}
