/*
 * Non-rendered step that decides where the scenario goes next by evaluating its LogicCase
 * conditions for a completion. Cases come from the JSON "elements" array or, when loaded from the
 * database, from the cases table by step id. saveToDB writes them after the step row. jumpToStep
 * jumps only when every case passes.
 */
package ru.cyvino.database.model.step;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.LogicCase;
import ru.cyvino.database.table.LogicCasesTable;
import ru.cyvino.utils.MALogger;

public class StepLogic extends Step {

    private List<LogicCase> cases;

    /**
     * "elements" is required here; a missing array throws JSONException. Each case is tied to this
     * step's id.
     */
    public StepLogic(Context context, JSONObject object, String scenarioId) throws JSONException {
        super(context, object, scenarioId);
        cases = new ArrayList<>();
        int numElements = object.getJSONArray("elements").length();
        for (int i = 0; i < numElements; ++i) {
            cases.add(new LogicCase(context, object.getJSONArray("elements").getJSONObject(i), this.id));
        }
    }

    public StepLogic(Context context, Cursor cursor) {
        super(context, cursor);
        // Cases are queried by the id the superclass read from the row, so this must run after
        // super.
        loadCases();
    }

    @Override
    public Uri saveToDB() {
        Uri result = super.saveToDB();
        // Cases are saved only if the step row saved; the first case that fails to save makes the
        // whole result null and the remaining cases are skipped.
        if (result != null) {
            for (LogicCase aCase : cases) {
                if (aCase.saveToDB() == null) {
                    result = null;
                    break;
                }
            }
        }
        return result;
    }

    private void loadCases() {
        Cursor cursor = mContext.getContentResolver().query(ProjectContentProvider.CASES_CONTENT_URI,
                LogicCasesTable.ALL_COLUMNS, "step_id=?",
                new String[]{String.valueOf(getId())}, null);
        cursor.moveToPosition(-1);
        cases = new ArrayList<>();
        while (cursor.moveToNext()) {
            cases.add(new LogicCase(mContext, cursor));
        }
        cursor.close();
    }

    /**
     * Every case must pass; the target is then the first case's goTo, returned as is. Otherwise,
     * including when there are no cases, the next position is returned. E.g. at position 4 with
     * three cases of which two pass, it gives 5; if all three pass and the first goTo is 7, it
     * gives 7.
     */
    public int jumpToStep(Context context, long completionId) {
        int resultCode;
        if (cases == null) {
            resultCode = getPosition();
        } else if (cases.size() == 0) {
            resultCode = getPosition();
        } else {
            int numPositive = 0;
            // Only the first case's goTo is used; the goTo values of later cases are ignored.
            int goTo = cases.get(0).getGoTo();
            // Every case is evaluated even after one fails, so each passing condition is logged.
            for (Iterator<LogicCase> iterator = cases.iterator(); iterator.hasNext(); ) {
                LogicCase stepCase = iterator.next();
                if (stepCase.eval(context, completionId, getId())) {
                    MALogger.d("Condition passed " + stepCase.getName());
                    numPositive += 1;
                }
            }
            if (numPositive == cases.size()) {
                MALogger.d("Jumping to " + goTo);
                return goTo;
            } else {
                resultCode = getPosition();
                MALogger.d("Moving further");
            }
        }
        return resultCode + 1;
    }

    @Override
    public String getType() {
        return STEP_LOGIC;
    }

    @Override
    public Fragment getFragment(Context context, long id) {
        return null;
    }

    @Override
    public boolean isRenderable() {
        return false;
    }

    @Override
    public boolean markInHistory() {
        return false;
    }

    @Override
    public int getInvalidMessage() {
        return 0;
    }

    @Override
    public int getPositiveInvalidButton() {
        return 0;
    }

    @Override
    public int getNegativeInvalidButton() {
        return 0;
    }

    public List<LogicCase> getCases() {
        return cases;
    }

    public void setCases(List<LogicCase> cases) {
        this.cases = cases;
    }
}
