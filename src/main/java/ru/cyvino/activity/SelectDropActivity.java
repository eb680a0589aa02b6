/*
 * Lets the user walk down a tree of options one level per screen and stores the chosen path in an
 * AnswerSelect for a report element. checkedOptions in the answer holds one label per level,
 * screenNumber is the index of the level shown, and currentGroup links each level to its parent
 * for going back. onCreate replays a saved path, fillScreen draws one level as radio buttons, and
 * choosing a leaf closes the activity.
 */
package ru.cyvino.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import ru.cyvino.R;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerSelect;
import ru.cyvino.database.model.element.AdvancedOptions;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.element.ElementSelectDrop;
import ru.cyvino.utils.MAStringUtils;

public class SelectDropActivity extends BaseMAActivity {

	ElementSelectDrop element;
	RadioGroup root;
	AnswerSelect answerSelect;
	int screenNumber;
	SelectDropGroup currentGroup;

	/**
	 * One level of the tree: the options shown and the level above, null at the top.
	 */
	class SelectDropGroup {
		SelectDropGroup parent;
		ArrayList<AdvancedOptions> options;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_drop_layout);

		String element_id = getIntent().getStringExtra("element_id");
		if (MAStringUtils.isEmpty(element_id)) {
			finish();
			return;
		}

		long report_id = getIntent().getLongExtra("report_id", 0);
		element = (ElementSelectDrop)Element.loadById(this, element_id);
		if (element == null) {
			finish();
			return;
		}

		// The element is cast to ElementSelectDrop and its answer to AnswerSelect, so an element
		// of another kind causes a ClassCastException.
		answerSelect = (AnswerSelect) Answer.getOrCreateAnswerForElement(this, element, report_id);

		root = (RadioGroup)findViewById(R.id.select_root);
		currentGroup = new SelectDropGroup();
		currentGroup.options = element.advancedOptions;

		// Descends through saved labels, leaving the last one to be shown as checked. With saved
		// labels [A, B, C], it goes down through A, then B, then stops at screenNumber 2 with C
		// checked among B's children. It stops early if a label is missing or has no children.
		while (answerSelect.checkedOptions.size() > screenNumber + 1) {
			SelectDropGroup sub = new SelectDropGroup();
			sub.parent = currentGroup;
			String checkedLabel = answerSelect.checkedOptions.get(screenNumber);
			for (int i = 0; i < currentGroup.options.size(); i++) {
				if (currentGroup.options.get(i).label.equals(checkedLabel)) {
					sub.options = currentGroup.options.get(i).children;
					break;
				}
			}
			if (sub.options == null) {
				break;
			}
			screenNumber++;
			currentGroup = sub;
		}

		fillScreen(currentGroup.options);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.exit));

			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg_drawable));
		}

	}

	private void fillScreen(ArrayList<AdvancedOptions> options) {

		root.removeAllViews();

		LayoutInflater li = getLayoutInflater();

		String checked_label = null;
		// Takes the saved label for this level only when the answer reaches this depth.
		if (answerSelect.checkedOptions.size() - 1 >= screenNumber) {
			checked_label = answerSelect.checkedOptions.get(screenNumber);
		}

		for (int i = 0; i < options.size(); i++) {
			final AdvancedOptions option = options.get(i);

			RadioButton rb = (RadioButton)li.inflate(R.layout.step_element_select_radio, null);
			root.addView(rb, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
			rb.setText(option.label.trim());
			// The check is set before the listener is attached, so restoring a saved choice does
			// not trigger navigation.
			rb.setChecked(option.label.equals(checked_label));
			rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						answerSelect.setLevelOfCheckedOption(option.label, screenNumber);

						// A leaf closes the screen, returning RESULT_OK only when getGoTo() is 1;
						// otherwise its children are pushed as a new level.
						if (option.children == null) {
							if (element.getGoTo() == 1) {
								setResult(RESULT_OK, null);
							}
							finish();
						} else {
							SelectDropGroup sub = new SelectDropGroup();
							sub.parent = currentGroup;
							sub.options = option.children;
							currentGroup = sub;
							screenNumber++;
							fillScreen(currentGroup.options);
						}
					}
				}
			});

			// add line divider between items
			if (i < options.size() - 1) {
				li.inflate(R.layout.divider, root);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Unlike onBackPressed, Up at the top level closes the screen without calling
				// removeLastOption on the answer.
				if (currentGroup.parent == null) {
					finish();
					return true;
				}
				currentGroup = currentGroup.parent;
				answerSelect.removeLastOption();
				screenNumber--;
				fillScreen(currentGroup.options);
				return super.onOptionsItemSelected(item);
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		if (currentGroup.parent == null) {
			answerSelect.removeLastOption();
			finish();
		} else {
			currentGroup = currentGroup.parent;
			answerSelect.removeLastOption();
			screenNumber--;
			fillScreen(currentGroup.options);
		}
	}

}
