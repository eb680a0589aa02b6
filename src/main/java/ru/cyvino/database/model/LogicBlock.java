/*
 * Models a logic block that belongs to a step, before or after it, and groups cases to pick a jump
 * target. When built from JSON it saves its own row first to get its id, then saves one case for
 * each entry of "elements", linked to that id. When built from a cursor it reloads its cases by
 * that id. eval returns goto only when every case passes, and -1 otherwise.
 */
package ru.cyvino.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.table.LogicCasesTable;
import ru.cyvino.utils.MALogger;

/**
 * Модель логического блока.
 *
 */

public class LogicBlock extends DBObject {

    public static final String TYPE_BEFORE_STEP = "before";
    public static final String TYPE_AFTER_STEP = "after";

    /**
     * Row id of this block. It is set from the insert URI in saveToDB or from the _id column, and
     * each case stores it as its blockid.
     */
    private long id;
    private int goTo;       // на какой сдедующий шаг перейти, если все кейсы истинны
    private String stepId;  // id шага, к которому относится блок
    public ArrayList<LogicCase> cases;
    public String type;     //  Перед шагом или после шага

    public LogicBlock(Context context, JSONObject json, String stepId, String type) throws JSONException {
        super(context, json);
        this.stepId = stepId;
        this.type = type;
        // The save must come first, because saveToDB sets id and each case below stores it as
        // blockid; otherwise the cases would carry 0.
        saveToDB();

        // The cases are written to the database but not kept in the cases list, so eval on this
        // object returns -1 unless cases is assigned.
        JSONArray elements = json.optJSONArray("elements");
        if (elements != null) {
            for (int i = 0; i < elements.length(); i++) {
                LogicCase block = new LogicCase(context, elements.getJSONObject(i), stepId, this.id);
                block.saveToDB();
            }
        }
    }

    public LogicBlock(Context context, Cursor cursor) {
        super(context, cursor);
        // loadCases selects by id, so it relies on id already being read from this cursor row.
        loadCases();
    }

    /**
     * Every case is evaluated, with no early exit. For example, three cases of which two pass give
     * count 2, which is not 3, so the result is -1. Null or empty cases also give -1.
     */
    public int eval(Context context, long reportId, String scenarioId) {
        if (cases == null)
            return -1;

        if (cases.size() == 0)
            return -1;
        else {
            int count = 0;
            for (LogicCase aCase : cases) {
                if (aCase.eval(context, reportId, scenarioId)) {
                    MALogger.d("Condition passed " + aCase.getName());
                    count++;
                }
            }
            if (count == cases.size()) {
                MALogger.d("Jumping to " + goTo);
                return goTo;
            }
            else {
                MALogger.d("Moving further");
                return -1;
            }
        }
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("goto", goTo);
        values.put("step_id", stepId);
        values.put("type", type);

        return values;
    }

    @Override
    public Uri getDBContentUri() {
        return ProjectContentProvider.LOGICBLOCKS_CONTENT_URI;
    }

    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        // goto is optional; a missing key yields 0.
        goTo = json.optInt("goto");
    }

    @Override
    public Uri saveToDB() {
        Uri uri = super.saveToDB();
        // The id is taken from the URI string with "logicblocks/" removed, so "logicblocks/15"
        // gives 15. Any other leftover text makes Long.valueOf throw NumberFormatException.
        id = Long.valueOf(String.valueOf(uri).replace("logicblocks/", ""));
        return uri;
    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        stepId = cursor.getString(cursor.getColumnIndexOrThrow("step_id"));
        goTo = cursor.getInt(cursor.getColumnIndexOrThrow("goto"));
        type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
    }

    // Загружаем кейсы
    private void loadCases() {
        Cursor cursor = mContext.getContentResolver().query(ProjectContentProvider.CASES_CONTENT_URI,
                LogicCasesTable.ALL_COLUMNS,
                "blockid=?",
                new String[] {String.valueOf(id)},
                null);

        cursor.moveToPosition(-1);
        cases = new ArrayList<>();

        while (cursor.moveToNext()) {
            cases.add(new LogicCase(mContext, cursor));
        }

        cursor.close();
    }
}
