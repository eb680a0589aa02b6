/*
 * Question step made of input Elements plus before and after LogicBlocks that can redirect the
 * scenario. The JSON constructor builds elements with this step's id. The cursor constructor
 * reloads the elements that have no trouble id and splits the blocks into before and after lists.
 * isValid checks the answers of drawn elements for a completion, and getJumpTo runs one block
 * list. serialize and saveToDB cascade to the elements.
 */
package ru.cyvino.database.model.step;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.LogicBlock;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.table.ElementsTable;
import ru.cyvino.database.table.LogicBlocksTable;
import ru.cyvino.project.StepQuestionFragment;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;

public class StepQuestion extends Step {

    private List<LogicBlock> beforeBlocks;
    private List<LogicBlock> afterBlocks;

    private ArrayList<Element> elements;

    /**
     * Every element gets the same listener; a constructor must have set elements first.
     */
    public void setElementListener(Element.ElementListener listener) {
        for (Element elem : elements) {
            elem.setElementListener(listener);
        }
    }

    public StepQuestion(Context context, JSONObject object, String scenarioId) throws JSONException {
        super(context, object, scenarioId);
        // Unlike StepLogic, "elements" is optional here.
        JSONArray elemsArray = object.optJSONArray("elements");
        elements = new ArrayList<>();

        // If there are no elements, just return empty step
        if (elemsArray == null) {
            // Returning here also skips reading before_conditions and after_conditions.
            return;
        }

        int numElements = elemsArray.length();
        for (int i = 0; i < numElements; ++i) {
            // Elements that Element.fromJSON returns as null are skipped; null is passed as the
            // trouble argument.
            Element elem = Element.fromJSON(context, elemsArray.getJSONObject(i), getId(), null);
            if (elem != null) {
                elements.add(elem);
            }
        }

        JSONArray jsonArray = object.optJSONArray("before_conditions");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // The block object is not stored on this step; beforeBlocks and afterBlocks are
                // filled only by loadBlocks.
                new LogicBlock(context, jsonArray.getJSONObject(i), getId(), "before");
            }
        }

        JSONArray afterJsonArray = object.optJSONArray("after_conditions");
        if (afterJsonArray != null) {
            for (int i = 0; i < afterJsonArray.length(); i++) {
                // loadBlocks later sorts blocks by this tag; any tag other than "before" goes to
                // afterBlocks.
                new LogicBlock(context, afterJsonArray.getJSONObject(i), getId(), "after");
            }
        }
    }

    public StepQuestion(Context context, Cursor cursor) {
        super(context, cursor);
        // Elements and blocks are queried by the step id the superclass read, so both loads must
        // follow super.
        loadElements();
        loadBlocks();
    }

    @Override
    public Uri saveToDB() {
        Uri result = super.saveToDB();
        // Elements are saved only if the step row saved; the first failed element save makes the
        // result null and stops the loop. Logic blocks are not saved here.
        if (result != null && getElements() != null) {
            for (Element elem : getElements()) {
                if (elem.saveToDB() == null) {
                    result = null;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public String getType() {
        return Step.STEP_QUESTION;
    }

    @Override
    public Fragment getFragment(Context context, long userid) {
        return StepQuestionFragment.newInstance(userid, elements);
    }

    @Override
    public boolean isRenderable() {
        return true;
    }

    @Override
    public boolean markInHistory() {
        return true;
    }

    @Override
    public boolean isValid(long completionId) {
        // Only elements marked drawn are checked. A required element needs an answer that isValid
        // accepts. An optional element fails only when it has the digits format, a nonzero min or
        // max, and a non-empty answer that isValid rejects, so a blank optional field passes.
        for (Element elem : elements) {
            if (elem.isDrawn) {
                Answer answer = Answer.getOrCreateAnswerForElement(mContext, elem, completionId);
                if (elem != null && answer != null) {
                    if (elem.isRequired()) {
                        if (!answer.isValid()) {
                            return false;
                        }
                    } else {
                        // A digits field with min 0 and max 0 has no range, so when optional it is
                        // never rejected here.
                        if (elem.getFormat().equals("digits")
                                && (elem.getMin() != 0 || elem.getMax() != 0)
                                && !answer.isValid()
                                && !MAStringUtils.isEmpty(answer.getValue())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public JSONObject serialize(long completionId) throws JSONException {
        JSONObject jsonObject = super.serialize(completionId);
        JSONArray elementsArray = new JSONArray();
        // elements is never null after either constructor, so no null check is needed.
        for (Element element : getElements()) {
            elementsArray.put(element.serialize(completionId));
        }
        jsonObject.put("elements", elementsArray);
        return jsonObject;
    }

    private void loadElements() {
        elements = new ArrayList<>();
        // Takes rows whose trouble_id is NULL or the empty string, leaving out elements tied to a
        // trouble id.
        Cursor cursor = mContext.getContentResolver().query(ProjectContentProvider.ELEMENTS_CONTENT_URI,
                ElementsTable.ALL_COLUMNS,
                "step_id=? AND (trouble_id=? OR trouble_id IS NULL)",
                new String[]{getId(), ""}, null);
        // Rewinds so that moveToNext starts at the first row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            elements.add(Element.fromCursor(mContext, cursor));
        }
        cursor.close();
    }

    /**
     * Returns the first element with that key, or null; elements with no key never match.
     */
    public Element getElement(String key) {
        for (Element elem : elements) {
            if (elem.getKey() != null && elem.getKey().equals(key)) {
                return elem;
            }
        }
        return null;
    }

    /**
     * Changes only the first element with that id; an unknown id is ignored. The set call puts
     * back the same object.
     */
    public void setElementIsDrawn(boolean isDrawn, String elemId) {
        for (int i = 0; i < elements.size(); ++i) {
            if (elements.get(i).getId().equals(elemId)) {
                Element elem = elements.get(i);
                elem.isDrawn = isDrawn;
                elements.set(i, elem);
                break;
            }
        }
    }

    /**
     * Public, so it can rebuild both lists from the database again; any block type other than
     * "before" lands in afterBlocks.
     */
    public void loadBlocks() {
        beforeBlocks = new ArrayList<>();
        afterBlocks = new ArrayList<>();
        Cursor cursor = mContext.getContentResolver().query(ProjectContentProvider.LOGICBLOCKS_CONTENT_URI,
                LogicBlocksTable.ALL_COLUMNS, "step_id=?",
                new String[]{getId()}, null);
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            LogicBlock logicBlock = new LogicBlock(mContext, cursor);
            if (logicBlock.type.equals("before")) {
                beforeBlocks.add(logicBlock);
            } else {
                afterBlocks.add(logicBlock);
            }
        }
        cursor.close();
    }

    /**
     * Evaluates blocks in order and returns the first result that is not -1, where -1 means no
     * jump. Any type other than "before" selects the after list. Both lists stay null until
     * loadBlocks runs, which also yields -1. E.g. block results -1, 6, 9 return 6, and the third
     * block is never evaluated.
     */
    public int getJumpTo(Context context, long completionId, String type) {
        int resultCode = -1;
        List<LogicBlock> blocks = type.equals("before") ? beforeBlocks : afterBlocks;
        if (blocks != null) {
            for (int i = 0; i < blocks.size(); i++) {
                resultCode = blocks.get(i).eval(context, completionId, getId());
                if (resultCode != -1) {
                    MALogger.d("Jumping to " + resultCode);
                    break;
                }
            }
        }
        return resultCode;
    }

    @Override
    public int getInvalidMessage() {
        return R.string.dialog_step_invalid_message;
    }

    @Override
    public int getPositiveInvalidButton() {
        return R.string.dialog_step_invalid_trouble;
    }

    @Override
    public int getNegativeInvalidButton() {
        return R.string.dialog_step_invalid_cancel;
    }

    public ArrayList<Element> getElements() {
        return elements;
    }

}
