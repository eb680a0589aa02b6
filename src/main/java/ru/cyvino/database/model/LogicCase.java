/*
 * Models one condition of a logic block: an element key, an expected value, a comparison type and
 * goto, stored with its step id and block id. eval finds the element with that key among all steps
 * of the report's scenario and reads the report's answer to it. It then compares that answer with
 * value using the comparison type, and an unknown or null type falls back to string equality.
 * Instances come from JSON (keys key, value, eql_type, goto) or from a cursor row of the cases
 * table.
 */
package ru.cyvino.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerInput;
import ru.cyvino.database.model.answer.AnswerSelect;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.element.ElementSelect;
import ru.cyvino.database.table.ElementsTable;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;

/**
 * Модель логических кейсов.
 *
 */

public class LogicCase extends DBObject {

    private long id;
    private String stepId;  // id шага, к которому относится кейс

    /**
     * Row id of the owning LogicBlock, which LogicBlock.loadCases filters on. It stays 0 when the
     * three-argument constructor is used.
     */
    public long   blockId;
    private String name;
    private String value;
    private String logicType;
    private int    goTo;

    public LogicCase(Context context, JSONObject json, String stepId) throws JSONException {
        super(context, json);

        this.stepId = stepId;
    }

    public LogicCase(Context context, JSONObject json, String stepId, long blockId) throws JSONException {
        super(context, json);

        this.stepId = stepId;
        this.blockId = blockId;
    }


    public LogicCase(Context context, Cursor cursor) {
        super(context, cursor);
    }

    /**
     * The scenarioId argument is replaced by the scenario of the report loaded by reportId. A
     * missing report or an empty scenario makes the case fail.
     */
    public boolean eval(Context context, long reportId, String scenarioId) {
        Report r = Report.loadById(context, reportId);
        if (r == null)
            scenarioId = "";
        else
            scenarioId = r.getScenarioId();

        if (MAStringUtils.isEmpty(scenarioId))
            return false;

        // The element is looked up by key across every step of the scenario, not only this case's
        // step. The key is bound first, then one placeholder per step id.
        List<String> stepIds = DatabaseUtils.getStepIds(context, scenarioId);
        Cursor cursor = context.getContentResolver().query(ProjectContentProvider.ELEMENTS_CONTENT_URI,
                ElementsTable.ALL_COLUMNS,
                "key=? AND step_id IN (" + DatabaseUtils.createComaSeparatedQuestionMarks(stepIds.size()) + ")",
                ArrayUtils.addAll(new String[] {this.name}, DatabaseUtils.createStringArray(stepIds)),
                null);

        // Duplicate keys are only logged; moveToLast then uses the last matching row.
        if (cursor.getCount() > 1) {
            MALogger.df("Conflict in logic step. Non-unique element " + this.name + ". Scenario " + scenarioId);
        }

        if (cursor.moveToLast()){
            Element element = Element.fromCursor(context, cursor);
            cursor.close();

            // получаем ответ для элемента, к которому относится кейс
            Answer a = Answer.getOrCreateAnswerForElement(context, element, reportId);
            // valueInAnswer holds a select's first checked option number, an input's text, or ""
            // for any other answer kind. It stays null only when no answer comes back.
            String valueInAnswer = null;
            if (a != null) {
                if (a instanceof AnswerSelect) {            // для селекта используем номер выбранной опции
                    AnswerSelect sa = (AnswerSelect) a;
                    valueInAnswer = String.valueOf(sa.getNumberOfFirstCheckedOption());
                } else if (a instanceof AnswerInput) {
                    valueInAnswer = ((AnswerInput) a).getText();
                }
                if (valueInAnswer == null) {
                    valueInAnswer = "";
                }
            }

            MALogger.d("Must be: " + this.value + "; real: " + valueInAnswer);
            MALogger.d("Logic type: " + (this.logicType == null ? "null" : this.logicType));

            // For a select answer every checked option counts, not just the first. Each one
            // becomes its index in the element's options, and value must match one of them. For
            // example, options A, B, C with B and C checked give "1" and "2", so value "2" passes.
            // A null checkedOptions fails the case.
            if ("equal".equals(logicType)) {
                if (a instanceof AnswerSelect && valueInAnswer != null) {
                    AnswerSelect sa = (AnswerSelect) a;

                    if (sa.checkedOptions == null){
                        return false;
                    }

                    ArrayList<String> valuesInAnswer = new ArrayList<>();
                    for (int i = 0; i < sa.checkedOptions.size(); i++) {
                        valuesInAnswer.add("" + ((ElementSelect) sa.getElement()).getOptions().indexOf(sa.checkedOptions.get(i)));
                    }

                    if (valuesInAnswer.contains(this.value)){
                        return true;
                    } else {
                        return false;
                    }

                } else {
                    // This is a plain string comparison, and a null valueInAnswer never equals
                    // value.
                    return this.value.equals(valueInAnswer);
                }

            } else if ("unequal".equals(logicType)) {
                // Mirrors the equal branch: the case passes when no checked option's index equals
                // value, and also when checkedOptions is null.
                if (a instanceof AnswerSelect && valueInAnswer != null) {
                    ArrayList<String> valuesInAnswer = new ArrayList<>();
                    AnswerSelect sa = (AnswerSelect) a;

                    if (sa.checkedOptions == null){
                        return true;
                    }

                    for (int i = 0; i < sa.checkedOptions.size(); i++) {
                        valuesInAnswer.add("" + ((ElementSelect) sa.getElement()).getOptions().indexOf(sa.checkedOptions.get(i)));
                    }

                    if (valuesInAnswer.contains(this.value)){
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return !this.value.equals(valueInAnswer);
                }
            } else if ("less".equals(logicType)) {
                // Both strings are parsed as integers first. If that throws, an empty answer gives
                // false; otherwise both are compared as floats. For example, value "5" with answer
                // "4.5" fails the integer parse, then 4.5 < 5.0 gives true. Text that isn't
                // numeric gives false.
                try {
                    int intValue = Integer.valueOf(this.value);
                    return Integer.valueOf(valueInAnswer) < intValue;
                } catch (NumberFormatException nfe) {
                    if (MAStringUtils.isEmpty(valueInAnswer)) {
                        return false;
                    }
                    float floatValue;
                    try {
                        floatValue = Float.valueOf(this.value);
                        return Float.valueOf(valueInAnswer) < floatValue;
                    } catch (NumberFormatException nfe1) {
                        return false;
                    }
                } catch (Exception ex) {
                    MALogger.logException(ex);
                }
                return false;
            } else if ("more".equals(logicType)) {
                // Uses the same integer-then-float scheme as less, with > here and <= and >= in
                // the next two branches.
                try {
                    int intValue = Integer.valueOf(this.value);
                    return Integer.valueOf(valueInAnswer) > intValue;
                } catch (NumberFormatException nfe) {
                    if (MAStringUtils.isEmpty(valueInAnswer)) {
                        return false;
                    }
                    float floatValue;
                    try {
                        floatValue = Float.valueOf(this.value);
                        return Float.valueOf(valueInAnswer) > floatValue;
                    } catch (NumberFormatException nfe1) {
                        return false;
                    }

                } catch (Exception ex) {
                    MALogger.logException(ex);
                }
            } else if ("lessorequal".equals(logicType)) {
                try {
                    int intValue = Integer.valueOf(this.value);
                    return Integer.valueOf(valueInAnswer) <= intValue;
                } catch (NumberFormatException nfe) {
                    if (MAStringUtils.isEmpty(valueInAnswer)) {
                        return false;
                    }
                    float floatValue;
                    try {
                        floatValue = Float.valueOf(this.value);
                        return Float.valueOf(valueInAnswer) <= floatValue;
                    } catch (NumberFormatException nfe1) {
                        return false;
                    }
                } catch (Exception ex) {
                    MALogger.logException(ex);
                }
            } else if ("moreorequal".equals(logicType)) {
                try {
                    int intValue = Integer.valueOf(this.value);
                    return Integer.valueOf(valueInAnswer) >= intValue;
                } catch (NumberFormatException nfe) {
                    if (MAStringUtils.isEmpty(valueInAnswer)) {
                        return false;
                    }
                    float floatValue;
                    try {
                        floatValue = Float.valueOf(this.value);
                        return Float.valueOf(valueInAnswer) >= floatValue;
                    } catch (NumberFormatException nfe1) {
                        return false;
                    }
                } catch (Exception ex) {
                    MALogger.logException(ex);
                }
            }
            // Reached for a null or unrecognised logicType, which is then treated as plain string
            // equality.
            MALogger.ef(String.format("Wrong logic type: '%s', assuming equality", this.logicType != null ? this.logicType : "null"));
            return this.value.equals(valueInAnswer);
        } else {
            // No element in the scenario has this key, so the case fails after logging.
            MALogger.df("Conflict in logic step. No element " + this.name + ". Scenario " + scenarioId);
            cursor.close();
        }

        return false;
    }

    @Override
    public ContentValues getContentValues() {
        // name and logicType go to the name and type columns, the same columns fillWithCursor
        // reads back.
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        values.put("type", logicType);
        values.put("goto", goTo);
        values.put("step_id", stepId);
        values.put("blockid", blockId);

        return values;
    }

    @Override
    public Uri getDBContentUri() {
        return ProjectContentProvider.CASES_CONTENT_URI;
    }

    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        // key, value and eql_type are required and throw JSONException when missing; goto is
        // optional and defaults to 0.
        this.name = json.getString("key");
        this.value = json.getString("value");
        this.logicType = json.getString("eql_type");
        this.goTo = json.optInt("goto");
    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        this.stepId = cursor.getString(cursor.getColumnIndexOrThrow("step_id"));
        this.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        this.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
        this.logicType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        this.goTo = cursor.getInt(cursor.getColumnIndexOrThrow("goto"));
        this.blockId = cursor.getLong(cursor.getColumnIndexOrThrow("blockid"));
    }

    public String getName() {
        return name;
    }

    public int getGoTo() {
        return goTo;
    }

    public String getValue() {
        return value;
    }

    public String getLogicType() {
        return logicType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }
}
