/*
 * Base model for one scenario step, built either from server JSON or from a row of the steps
 * content provider and written back through ContentValues. The static factories read the "type"
 * string and pick one of three subclasses. Those subclasses add their own children and the screen,
 * validation and dialog details that the abstract methods ask for. Each step may own a Trouble
 * that is loaded, saved and serialized alongside it, keyed by the step id. Position is kept
 * one-based in memory and in the table but zero-based in JSON.
 */
package ru.cyvino.database.model.step;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.DBObject;
import ru.cyvino.database.model.Trouble;
import ru.cyvino.database.table.StepsTable;

public abstract class Step extends DBObject {

    /**
     * Type strings compared by fromJSON and fromCursor and kept in the "type" column; a stored
     * value that matches none of them makes fromCursor throw.
     */
    public static final String STEP_QUESTION = "Scenario::Step::Question";
    public static final String STEP_REACH_PLACE = "Scenario::Step::Reachplace";
    public static final String STEP_LOGIC = "Scenario::Step::Logic";

    protected String id;

    protected String type;

    protected String scenarioId;

    /**
     * One-based; fillWithJSON adds one to the JSON value and serialize subtracts it again.
     */
    protected int position;

    protected String hintName;

    protected Trouble trouble;

    /**
     * scenarioId comes from the caller because it is not read from the step JSON here. The Trouble
     * is built with this.id, so id must already be filled when the superclass constructor returns.
     * A missing or null "trouble" key leaves trouble null.
     */
    protected Step(Context context, JSONObject object, String scenarioId) throws JSONException {
        super(context, object);
        this.scenarioId = scenarioId;
        if (!object.isNull("trouble")) {
            this.trouble = new Trouble(context, object.getJSONObject("trouble"), this.id);
        }
    }

    protected Step(Context context, Cursor cursor) {
        super(context, cursor);
        // The Trouble is looked up by the step id read from the row, so this must follow the
        // superclass constructor.
        trouble = Trouble.loadTrouble(mContext, id);
    }

    /**
     * Returns null for an unknown type, so callers parsing a scenario must handle null; a missing
     * "type" key throws JSONException.
     */
    public static Step fromJSON(Context context, JSONObject object, String scenarioId) throws JSONException {
        Step step;
        String type = object.getString("type");
        if (type.equals(STEP_QUESTION)) {
            step = new StepQuestion(context, object, scenarioId);
        } else if (type.equals(STEP_REACH_PLACE)) {
            step = new StepReachPlace(context, object, scenarioId);
        } else if (type.equals(STEP_LOGIC)) {
            step = new StepLogic(context, object, scenarioId);
        } else {
            step = null;
        }
        return step;
    }

    /**
     * Unlike fromJSON, an unknown stored type throws IllegalArgumentException instead of returning
     * null.
     */
    public static Step fromCursor(Context context, Cursor cursor) {
        Step step;
        String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        if (type.equals(STEP_QUESTION)) {
            step = new StepQuestion(context, cursor);
        } else if (type.equals(STEP_REACH_PLACE)) {
            step = new StepReachPlace(context, cursor);
        } else if (type.equals(STEP_LOGIC)) {
            step = new StepLogic(context, cursor);
        } else {
            throw new IllegalArgumentException("Wrong step type: " + type);
        }
        return step;
    }

    /**
     * Returns null when no row has that _id; only the first matching row is used, and the cursor
     * is closed before returning.
     */
    public static Step loadById(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(ProjectContentProvider.STEPS_CONTENT_URI,
                StepsTable.ALL_COLUMNS, "_id=?", new String[]{id}, null);
        Step step = null;
        if (cursor.moveToFirst()) {
            step = Step.fromCursor(context, cursor);
        }
        cursor.close();
        return step;
    }

    /**
     * The position is the one-based value stored in the table, passed as a string selection
     * argument; returns null if the scenario has no step there.
     */
    public static Step loadByNumber(Context context, String scenarioId, int position) {
        Cursor cursor = context.getContentResolver().query(ProjectContentProvider.STEPS_CONTENT_URI,
                StepsTable.ALL_COLUMNS, "scenario_id=? AND position=?",
                new String[]{scenarioId, Long.toString(position)}, null);
        Step step = null;
        if (cursor.moveToFirst()) {
            step = Step.fromCursor(context, cursor);
        }
        cursor.close();
        return step;
    }

    @Override
    protected void fillWithJSON(JSONObject object) throws JSONException {
        this.id = object.getString("id");
        this.type = object.getString("type");
        // JSON positions are zero-based and stored one-based, e.g. 0 becomes 1; a missing key also
        // gives 1.
        this.position = object.optInt("position", 0) + 1;
        // An absent hint_name becomes an empty string rather than null.
        this.hintName = object.optString("hint_name", "");
    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        // These column names must match the keys written by getContentValues so a saved step reads
        // back the same.
        this.id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        this.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        this.scenarioId = cursor.getString(cursor.getColumnIndexOrThrow("scenario_id"));
        this.position = cursor.getInt(cursor.getColumnIndexOrThrow("position"));
        this.hintName = cursor.getString(cursor.getColumnIndexOrThrow("hint_name"));
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", getId());
        contentValues.put("scenario_id", getScenarioId());
        contentValues.put("position", getPosition());
        contentValues.put("type", getType());
        contentValues.put("hint_name", getHintName());
        return contentValues;
    }

    @Override
    public Uri getDBContentUri() {
        return ProjectContentProvider.STEPS_CONTENT_URI;
    }

    /**
     * Subclasses may return null here; StepLogic always does, and StepReachPlace builds its view
     * only through a three-argument overload.
     */
    public abstract Fragment getFragment(Context context, long userId);

    public abstract boolean isRenderable();

    public abstract boolean markInHistory();

    /**
     * The default accepts any step; StepQuestion and StepReachPlace override it.
     */
    public boolean isValid(long userId) {
        return true;
    }

    @Override
    public Uri saveToDB() {
        // The step row is written first and its result returned; the trouble's own save result is
        // ignored, so a failed trouble save does not make this return null.
        Uri result = super.saveToDB();
        if (trouble != null) {
            trouble.saveToDB();
        }
        return result;
    }

    public JSONObject serialize(long completionId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("type", type);
        // Converts back to the zero-based JSON position, e.g. a stored 3 is sent as 2.
        jsonObject.put("position", position - 1);
        jsonObject.put("scenario_id", scenarioId);
        // With no trouble, put with a null value leaves the "trouble" key out, which the JSON
        // constructor's isNull check reads back as no trouble.
        jsonObject.put("trouble", trouble == null ? null : trouble.serialize(completionId));
        return jsonObject;
    }

    /**
     * The three dialog getters return Android string resource ids; StepLogic returns 0 for all
     * three.
     */
    public abstract int getInvalidMessage();

    public abstract int getPositiveInvalidButton();

    public abstract int getNegativeInvalidButton();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(String scenarioId) {
        this.scenarioId = scenarioId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getHintName() {
        return hintName;
    }

    public void setHintName(String hintName) {
        this.hintName = hintName;
    }

    public Trouble getTrouble() {
        return trouble;
    }

}
