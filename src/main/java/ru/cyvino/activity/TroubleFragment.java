/*
 * Shows the form elements of one step's trouble for a report. onCreate reads the step and report
 * ids from the arguments and loads the trouble. Each onResume re-queries that step's elements for
 * the trouble and rebuilds the list with 8 dp spacers. Each element view is bound to an answer
 * fetched or created for the report, and isTroubleValid checks the same elements for a required
 * one with an invalid answer.
 */
package ru.cyvino.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.cyvino.R;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.Trouble;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.table.ElementsTable;

public class TroubleFragment extends Fragment{
    private String stepId;
    private long reportId;
    private Trouble trouble;
    private List<Element> elements;
    private LinearLayout rootView;
    private Element.ElementListener elementListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.trouble, null);
        rootView = (LinearLayout) rootLayout.findViewById(R.id.trouble_container);
        return rootLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry "step_id" and "report_id"; a missing report id reads as 0.
        stepId = getArguments().getString("step_id");
        reportId = getArguments().getLong("report_id");
        trouble = Trouble.loadTrouble(getActivity(), stepId);
    }

    @Override
    public void onResume() {
        super.onResume();

        loadElements();
        loadView();
    }

    private void loadElements() {
        elements = new ArrayList<Element>();
        // Rows are filtered by both step and trouble ids. Each element gets the listener set so
        // far, so setElementListener must be called before onResume to reach them.
        Cursor cursor = getActivity().getContentResolver()
                .query(ProjectContentProvider.ELEMENTS_CONTENT_URI, ElementsTable.ALL_COLUMNS, "step_id=? AND trouble_id=?",
                        new String[]{String.valueOf(stepId), String.valueOf(trouble.getId())}, null);
        while (cursor.moveToNext()) {
            Element element = Element.fromCursor(getActivity(), cursor);
            element.setElementListener(elementListener);
            elements.add(element);
        }
        cursor.close();
    }

    private void loadView(){
        // Clearing first keeps repeated resumes from stacking copies. A spacer goes before the
        // first element and after each one, so three elements give four spacers.
        rootView.removeAllViews();
        rootView.addView(getActivity().getLayoutInflater().inflate(R.layout.step_element_margin, null), LinearLayout.LayoutParams.MATCH_PARENT,
                (int)dpToPx(8));
        for (Element element : elements) {
            rootView.addView(element.getView(getActivity(), Answer.getOrCreateAnswerForElement(getActivity(), element, reportId)));
            rootView.addView(getActivity().getLayoutInflater().inflate(R.layout.step_element_margin, null), LinearLayout.LayoutParams.MATCH_PARENT,
                    (int)dpToPx(8));
        }
    }

    /**
     * Converts density-independent pixels to pixels with the current display density; for example,
     * 8 dp at density 2.0 gives 16.0.
     */
    public float dpToPx(int dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Uses the list filled by loadElements, so it is meant to be called after onResume. A null
     * answer or an optional element never fails the check.
     */
    public boolean isTroubleValid(){
        for (Element element : elements) {
            Answer answer = Answer.getOrCreateAnswerForElement(getActivity(), element, reportId);
            if (answer != null && !answer.isValid() && element.isRequired()) return false;
        }
        return true;
    }

    public void setElementListener(Element.ElementListener elementListener) {
        this.elementListener = elementListener;
    }
}
