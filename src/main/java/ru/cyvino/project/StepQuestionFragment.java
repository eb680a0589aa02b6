/*
 * Builds one question page of a report. Each element becomes a view bound to its answer for the
 * report, which is created if missing, and the views are separated by 8 dp spacers. Elements whose
 * keys appear in a flat select's advanced options are skipped. When only one element outside the
 * display-only types exists and it is a text input, its field receives focus and the soft
 * keyboard.
 */
package ru.cyvino.project;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.cyvino.R;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.element.AdvancedOptions;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.element.ElementCaption;
import ru.cyvino.database.model.element.ElementHidden;
import ru.cyvino.database.model.element.ElementHiddenAudio;
import ru.cyvino.database.model.element.ElementInput;
import ru.cyvino.database.model.element.ElementPicture;
import ru.cyvino.database.model.element.ElementSelectFlat;
import ru.cyvino.database.model.element.ElementText;
import ru.cyvino.utils.MAStringUtils;

public class StepQuestionFragment extends Fragment {

    /**
     * Stays empty when the single-argument newInstance is used; onCreateView returns the bare
     * layout if it is null.
     */
    private List<Element> elements = new ArrayList<Element>();
    private long reportId;

    /**
     * Keys of elements that this page does not render, collected from the advancedOptions of flat
     * selects.
     */
    private ArrayList<String> keysToIgnore = new ArrayList<String>();

    public static StepQuestionFragment newInstance(long reportId) {
        StepQuestionFragment sq = new StepQuestionFragment();
        sq.reportId = reportId;
        return sq;
    }

    public static StepQuestionFragment newInstance(long reportId, List<Element> elements) {
        StepQuestionFragment sq = new StepQuestionFragment();
        sq.reportId = reportId;
        sq.elements = elements;
        return sq;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.step_question, null);

        // A null list gives the empty layout; an empty list gives just the top spacer.
        if (elements == null) {
            return root;
        }

        View margin = inflater.inflate(R.layout.step_element_margin, null);
        int marginPx = (int) dpToPx(8);
        root.addView(margin, LinearLayout.LayoutParams.MATCH_PARENT, marginPx);

        for (Element element : elements) {
            // Elements named by a flat select's advanced option keys are not added as separate
            // views.
            if (element instanceof ElementSelectFlat) {
                ElementSelectFlat element1 = (ElementSelectFlat) element;
                ArrayList<AdvancedOptions> advancedOptions = element1.advancedOptions;
                if (advancedOptions != null) {
                    for (int i = 0; i < advancedOptions.size(); i++) {
                        if (MAStringUtils.isNotEmpty(advancedOptions.get(i).key)) {
                            keysToIgnore.add(advancedOptions.get(i).key);
                        }
                    }
                }
            }
        }

        // Считаем элементы, на которые пользователь может ответить
        int i = 0;
        // Counts the elements the user can answer, leaving out hidden, caption, text and picture
        // elements; ignored elements are still counted. For a caption plus one input, i ends at 1.
        for (Element e : elements) {
            if (e instanceof ElementHidden || e instanceof ElementHiddenAudio || e instanceof ElementCaption || e instanceof ElementText || e instanceof ElementPicture) {
            } else {
                i++;
            }
        }
        for (Element elementItem : elements) {
            if (!keysToIgnore.contains(elementItem.getKey())) {
                // A view can have only one parent, so a view that is already attached is detached
                // before it is added here.
                View elementView = elementItem.getView(getActivity(), Answer.getOrCreateAnswerForElement(getActivity(), elementItem, reportId));
                if (elementView.getParent() != null) {
                    ((ViewGroup) elementView.getParent()).removeView(elementView);
                }
                root.addView(elementView);
                View margin1 = inflater.inflate(R.layout.step_element_margin, null);
                int marginPx1 = (int) dpToPx(8);
                root.addView(margin1, LinearLayout.LayoutParams.MATCH_PARENT, marginPx1);
                //единственное поле ввода текста - показать клавиатуру
                if (i == 1 && elementItem instanceof ElementInput) {
                    // Focus and the keyboard are requested 200 ms later, and the runnable first
                    // checks that the fragment still has an activity.
                    final EditText ed = ((ElementInput) elementItem).element;
                    ed.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ed != null && getActivity() != null) {
                                ed.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.showSoftInput(ed, 0);
                                }
                            }
                        }
                    }, 200);
                }
            }
        }

        return root;
    }

    /**
     * Converts dp to pixels for the current screen density; for example, 8 dp at density 2.0 gives
     * 16 px. This needs an attached fragment for getResources.
     */
    public float dpToPx(int dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
        return px;
    }


}
