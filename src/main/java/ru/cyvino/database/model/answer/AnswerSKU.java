/*
 * Holds an SKU code and uses it to fill other elements in the same step. setCode clears every
 * element filled by the previous code, looks the code up through SKU.loadSKU for this element's
 * key and the report's task, writes each returned value into the step element whose key starts
 * with the returned key, remembers those keys and saves. The code and the remembered keys are
 * stored together as JSON so the next code change can clear them.
 */
package ru.cyvino.database.model.answer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.Report;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.element.ElementInput;
import ru.cyvino.database.model.element.ElementSelect;
import ru.cyvino.database.table.ElementsTable;
import ru.cyvino.models.SKU;
import ru.cyvino.utils.MAStringUtils;

public class AnswerSKU extends Answer {

    private String code;

    /**
     * Keys filled by the last lookup; clearOldElements uses them to blank those elements before
     * new values go in.
     */
    private List<String> savedSKUKeys;

    public AnswerSKU(Context context, long reportId, Element element) {
        super(context, reportId, element);
    }

    public AnswerSKU(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
        updateAdditionalElements(mContext, code);
        saveToDB();
    }

    private void updateAdditionalElements(Context context, String csvValue) {
        // Clearing first means a code with no match still erases the previous code's values.
        clearOldElements(context);

        Map<String, String> map = SKU.loadSKU(
            context, getElement().getKey(), Report.loadById(context, getReportId()).getTaskId(), csvValue);
        // With no data for the code the key list stays empty, so the next change has nothing to
        // clear.
        if (map == null) {
            return;
        }
        for (String key : map.keySet()) {
            // The key is recorded even when no element in the step matches it.
            savedSKUKeys.add(key);
            updateElementInStep(context, key, map.get(key));
        }
    }

    private void clearOldElements(Context context) {
        if (savedSKUKeys == null) {
            savedSKUKeys = new ArrayList<>();
        }
        for (String key : savedSKUKeys) {
            updateElementInStep(context, key, null);
        }
        savedSKUKeys.clear();
    }

    private void updateElementInStep(Context context, String key, String value) {
        ContentResolver crProject = context.getContentResolver();
        // ищем в шаге элемент, ключ которого начинается с key
        Cursor cursorElement = crProject.query(
            ProjectContentProvider.ELEMENTS_CONTENT_URI,
            ElementsTable.ALL_COLUMNS,
            "step_id=? AND key LIKE ?",
            new String[]{
                String.valueOf(getElement().getStepId()),
                key + "%"
            },
            null);

        // Only the first matching row is used when several keys share the prefix.
        if (cursorElement.moveToFirst()) {
            Element element = Element.fromCursor(context, cursorElement);
            if (element instanceof ElementInput) {
                AnswerInput answerInput = (AnswerInput) Answer.getOrCreateAnswerForElement(
                    context, element, getReportId()
                );
                // A null value, as sent by clearOldElements, empties the input.
                answerInput.setText(value);
            } else if (element instanceof ElementSelect) {
                AnswerSelect answerSelect = (AnswerSelect) Answer.getOrCreateAnswerForElement(
                    context, element, getReportId()
                );
                // Checks the option equal to the value ignoring case and unchecks the rest; a null
                // value unchecks them all. Radio and select formats still keep one choice through
                // addCheckedOption even with clearAnswer false.
                for (String option : ((ElementSelect) element).getOptions()) {
                    answerSelect.setChecked(option, option.equalsIgnoreCase(value), false);
                }
            }
        }
        cursorElement.close();
    }

    @Override
    protected void saveValue() throws JSONException {
        JSONObject data = new JSONObject();
        // A null code is dropped from the object and restores as "".
        data.put("code", getCode());

        JSONArray savedSKUKeysArray = new JSONArray();
        if (savedSKUKeys == null) {
            savedSKUKeys = new ArrayList<>();
        }
        for (String skuKey : savedSKUKeys) {
            savedSKUKeysArray.put(skuKey);
        }
        data.put("sku_keys", savedSKUKeysArray);

        value = data.toString();
    }

    @Override
    protected void restoreValue() throws JSONException {
        if (value == null) {
            return;
        }
        JSONObject data = new JSONObject(value);
        // The code and the key list are taken as stored, without a new lookup or save.
        code = data.optString("code", "");

        // getJSONArray throws JSONException when the key list is absent; saveValue always writes
        // one, even empty.
        JSONArray savedSKUKeysArray = new JSONObject(value).getJSONArray("sku_keys");
        savedSKUKeys = new ArrayList<>();
        for (int i = 0, len = savedSKUKeysArray.length(); i < len; i++) {
            savedSKUKeys.add(savedSKUKeysArray.getString(i));
        }
    }

    @Override
    protected Object serializeValue() {
        // Only the code is exported; the filled elements carry their own answers.
        return getCode();
    }

    @Override
    public boolean isValid() {
        // Valid and non-empty both depend only on a non-empty code.
        return MAStringUtils.isNotEmpty(getCode());
    }

    @Override
    public boolean isEmpty() {
        return !isValid();
    }

    @Override
    public String getAnswerAsTextValue() {
        return "";
    }
}
