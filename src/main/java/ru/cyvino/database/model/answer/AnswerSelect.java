/*
 * Holds the chosen options of a select element as an ordered list of labels, stored as a JSON
 * array string. Radio and select formats keep at most one label, checkboxes keep many within the
 * element's min and max, and drop-down elements use the list as a path down a tree of options, one
 * label per level. On export the labels become option indexes, looked up in the advanced options
 * when the element has them.
 */
package ru.cyvino.database.model.answer;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.cyvino.database.model.element.AdvancedOptions;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.element.ElementSelect;
import ru.cyvino.database.model.element.ElementSelectDrop;
import ru.cyvino.database.model.element.ElementSelectFlat;
import ru.cyvino.database.model.element.ElementSelectFlatHidden;

public class AnswerSelect extends Answer {

    /**
     * Order matters: for drop-down elements the position is the tree level. Null until
     * restoreValue or saveValue runs.
     */
    public List<String> checkedOptions;

    public AnswerSelect(Context context, long reportId, Element element) {
        super(context, reportId, element);
    }

    public AnswerSelect(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    protected void saveValue() throws JSONException {
        if (checkedOptions == null) {
            checkedOptions = new ArrayList<>();
        }
        JSONArray urisArray = new JSONArray();
        for (String text : checkedOptions) {
            urisArray.put(text);
        }
        value = urisArray.toString();
    }

    @Override
    protected void restoreValue() throws JSONException {
        checkedOptions = new ArrayList<>();

        if (value == null) return;

        JSONArray texts = new JSONArray(value);
        for (int i = 0, len = texts.length(); i < len; i++) {
            checkedOptions.add(texts.getString(i));
        }
    }

    @Override
    public boolean isValid() {
        // For checkboxes a positive min or max is a bound and 0 means unbounded. Example: min 2,
        // max 3 rejects 1 or 4 checked and accepts 2 or 3.
        if (element.getFormat().equals("checkboxes")) {
            if (element.getMin() > 0 && element.getMax() > 0) {
                return !(checkedOptions.size() < element.getMin()
                    || checkedOptions.size() > element.getMax());
            } else if (element.getMin() > 0) {
                return !(checkedOptions.size() < element.getMin());
            } else if (element.getMax() > 0) {
                return !(checkedOptions.size() > element.getMax());
            }
        }

        // Other formats, and checkboxes without bounds, need at least one checked option.
        return !checkedOptions.isEmpty();
    }

    @Override
    public boolean isEmpty() {
        // Unlike isValid this ignores bounds, so a checkbox answer can be non-empty yet invalid.
        return checkedOptions.isEmpty();
    }

    public boolean isChecked(String option) {
        return checkedOptions.contains(option);
    }

    /**
     * clearAnswer drops earlier choices before adding and is ignored when unchecking; both paths
     * end in saveToDB.
     */
    public void setChecked(String option, boolean checked, boolean clearAnswer) {
        if (checked) {
            if (clearAnswer) {
                this.checkedOptions = new ArrayList<>();
            }
            addCheckedOption(option);
        } else {
            removeCheckedOption(option);
        }
    }

    public String getFirstCheckedOption() {
        return checkedOptions.isEmpty() ? null : checkedOptions.get(0);
    }

    public int getNumberOfFirstCheckedOption() {
        String option = getFirstCheckedOption();
        // Gives -1 when nothing is checked or the label is not among the element's options; the
        // element must be an ElementSelect.
        return option == null ? -1 : ((ElementSelect) element).getOptions().indexOf(option);
    }

    private void addCheckedOption(String option) {
        // Single-choice formats replace the previous choice; a label already in the list is not
        // added again.
        if ((element.getFormat().equals("radio") || element.getFormat().equals("select"))
            && !checkedOptions.isEmpty()) {
            checkedOptions.clear();
        }
        if (!checkedOptions.contains(option)) {
            checkedOptions.add(option);
        }
        saveToDB();
    }

    public void setLevelOfCheckedOption(String option, int level) {
        // Sets the label at a tree level; a level past the end appends instead, so with two labels
        // level 5 lands at index 2. Labels at deeper levels are kept.
        if (checkedOptions.size() - 1 < level) {
            checkedOptions.add(option);
        } else {
            checkedOptions.set(level, option);
        }
        saveToDB();
    }

    private void removeCheckedOption(String option) {
        checkedOptions.remove(option);
        saveToDB();
    }

    /**
     * Удаляет последний добавленный вариант ответа
     */
    public void removeLastOption() {
        if (checkedOptions.size() > 0) {
            checkedOptions.remove(checkedOptions.size() - 1);
            saveToDB();
        }
    }

    @Override
    protected Object serializeValue() throws JSONException {
        JSONArray array = new JSONArray();

        // Walks the option tree: each checked label is looked up among the options of the current
        // level, its index is written, and the search moves to that option's children. Example:
        // labels [Drinks, Wine], top level [Food, Drinks], children of Drinks [Beer, Wine] give
        // [1, 1].
        if (element instanceof ElementSelectDrop) {
            ArrayList<AdvancedOptions> advancedOptions = ((ElementSelectDrop) element).advancedOptions;
            for (int i = 0; i < checkedOptions.size(); i++) {
                // Stops once a level has no children list, so deeper labels are not exported.
                if (advancedOptions == null) {
                    break;
                }
                String value = checkedOptions.get(i);
                // A label not found at the current level writes nothing and leaves the level
                // unchanged, so the next label is searched at the same level.
                for (int j = 0; j < advancedOptions.size(); j++) {
                    if (advancedOptions.get(j).label.equals(value)) {
                        array.put(j);
                        // переходим на нижний уровень
                        advancedOptions = advancedOptions.get(j).children;
                        break;
                    }
                }
            }
        } else {
            for (String option : checkedOptions) {
                if (element instanceof ElementSelectFlat) {
                    ElementSelectFlat el = ((ElementSelectFlat) element);
                    // Without advanced options the index is the label's position in getOptions, or
                    // -1 when it is absent.
                    if (el.advancedOptions == null) {
                        array.put(el.getOptions().indexOf(option));
                    } else {
                        if (el.advancedOptions.size() == 0) {
                            array.put(el.getOptions().indexOf(option));
                        } else {
                            // With advanced options the index is found by label there, and 0 is
                            // written when no label matches.
                            boolean isAdded = false;
                            for (int j = 0; j < el.advancedOptions.size(); j++) {
                                if (el.advancedOptions.get(j).label.equals(option)) {
                                    array.put(j);
                                    isAdded = true;
                                    break;
                                }
                            }
                            if (!isAdded) {
                                array.put(0);
                            }
                        }
                    }
                } else if (element instanceof ElementSelectFlatHidden) {
                    // Same index rules as the flat element above.
                    ElementSelectFlatHidden el = ((ElementSelectFlatHidden) element);
                    if (el.advancedOptions == null) {
                        array.put(el.getOptions().indexOf(option));
                    } else {
                        if (el.advancedOptions.size() == 0) {
                            array.put(el.getOptions().indexOf(option));
                        } else {
                            boolean isAdded = false;
                            for (int j = 0; j < el.advancedOptions.size(); j++) {
                                if (el.advancedOptions.get(j).label.equals(option)) {
                                    array.put(j);
                                    isAdded = true;
                                    break;
                                }
                            }
                            if (!isAdded) {
                                array.put(0);
                            }
                        }
                    }
                } else {
                    // Any other select element exports the position in getOptions, -1 when absent.
                    array.put(((ElementSelect) element).getOptions().indexOf(option));
                }
            }
        }

        return array;
    }


    @Override
    public String getAnswerAsTextValue() {
        // Each option goes on its own line as "- label", starting with a line break; no options
        // gives "".
        StringBuilder answer = new StringBuilder();
        if (checkedOptions.size() > 0) {
            for (int i = 0; i < checkedOptions.size(); i++) {
                answer.append("\n");
                answer.append("- ").append(checkedOptions.get(i));
            }
        }
        return answer.toString();
    }
}
