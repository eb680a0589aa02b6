/*
 * Renders a question as a grid of row keys against option columns, where each key holds its own
 * list of chosen option indexes in the AnswerTable's selectedValues map. Both constructors parse
 * the element's multipleValues JSON into keys and AdvancedOptions. getView then builds one of two
 * layouts: a tablet grid with a toggle for every key and option pair, or a phone layout with a key
 * column and one shared option column that is rebound to whichever key is tapped. Toggle listeners
 * keep an exclusive option alone in its key's list, save the answer and redraw the required
 * marker. The shared changing flag stops listeners from acting on toggles that the code itself
 * flips.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerTable;
import ru.cyvino.project.TaskFlowManager;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.PixelFormatter;

public class ElementTable extends Element {

	/**
	 * Row labels from the "keys" array; each one is also the lookup key into
	 * answer.selectedValues, so the map must hold a list for every entry here.
	 */
	public ArrayList<String> keys = new ArrayList<String>();
	/**
	 * One AdvancedOptions per object in the "values" array; an option's position in this list is
	 * the index stored in selectedValues and also the position of its toggle in the option column
	 * or key row.
	 */
	ArrayList<AdvancedOptions> values = new ArrayList<AdvancedOptions>();

	/**
	 * Set to true while the code itself calls setChecked, so that listeners reached by those calls
	 * skip list edits and saving; it is shared by every listener this instance creates.
	 */
	private boolean changing;
	/**
	 * Phone layout only: the key whose choices the option column currently shows; it stays null
	 * until a key is tapped, and toggles change nothing while it is empty.
	 */
	private String selectedKey;

	/**
	 * Reassigned on every view build; listeners read the field, not a local copy.
	 */
	private View fillErrorBackground;

	public TextView element;

	protected ElementTable(Context context, Cursor cur) {
		super(context, cur);
		loadOptions();
	}

	protected ElementTable(Context context, JSONObject json,
                           String localizationKey, String versionId) throws JSONException {
		super(context, json, localizationKey, versionId);
		loadOptions();
	}

	/**
	 * Rebuilds both lists from scratch, expecting JSON such as
	 * {"keys":["A","B"],"values":[{"label":"Yes","is_exclusive":false,"key":"y"}]}. A missing
	 * array makes optJSONArray return null, and the resulting exception is caught and printed. If
	 * "keys" is missing, both lists stay empty; if only "values" is missing, the keys are kept and
	 * no options exist.
	 */
	private void loadOptions() {
        keys = new ArrayList<String>();
        values = new ArrayList<AdvancedOptions>();

        //Parse extra JSONArray
        try {
            JSONObject topJSONObject = new JSONObject(multipleValues);
            JSONArray jsonArray;
            jsonArray = topJSONObject.optJSONArray("keys");
            for (int i = 0; i < jsonArray.length(); i++) {
                String key = jsonArray.getString(i);
                keys.add(key);
            }
            jsonArray = topJSONObject.optJSONArray("values");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                // Entries that are not objects are dropped, so the positions of later options
                // close up and their indexes shift down.
                if (jsonObject != null) {
                    AdvancedOptions option = new AdvancedOptions();
                    option.label = jsonObject.optString("label");
                    option.isExclusive = jsonObject.optBoolean("is_exclusive");
                    option.key = jsonObject.optString("key");
                    values.add(option);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public View getView(Activity activity, Answer answer) {
		// The cast requires an AnswerTable; any other Answer subtype throws ClassCastException
		// here.
		AnswerTable answerTable = (AnswerTable) answer;
		if (PixelFormatter.isTablet(activity)) {
			return getTabletView(activity, answerTable);
		} else {
			return getPhoneView(activity, answerTable);
		}
	}

	private View getPhoneView(final Activity context, final AnswerTable answer) {
		LayoutInflater inflater = context.getLayoutInflater();
		View view = inflater.inflate(R.layout.step_element_table, null);
		// A freshly built phone view starts with no key chosen, so the option toggles stay inert
		// until a key cell is tapped.
		selectedKey = null;

		final TextView requiredAsterisk = (TextView) view
                .findViewById(R.id.required_asterisk);
		fillErrorBackground = view
                .findViewById(R.id.table_error_background);
		final TextView title = (TextView) view
                .findViewById(R.id.element_table_caption);
		final ViewGroup tableContainer = (ViewGroup) view
                .findViewById(R.id.table_container);

		final ViewGroup content = (ViewGroup) inflater.inflate(
                R.layout.step_element_table_phone, null);
		tableContainer.addView(content);
		content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

		final ViewGroup keysColumn = (ViewGroup) content
                .findViewById(R.id.column_keys);
		final ViewGroup valuesColumn = (ViewGroup) content
                .findViewById(R.id.column_values);

		for (int i = 0; i < keys.size(); i++) {
			final String key = keys.get(i);
			final View keyCell = getTextCell(context, key);
			final TextView keyText = (TextView) keyCell
                    .findViewById(R.id.celltext);
			keyText.setOnClickListener(new View.OnClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					// All key cells are reset to white before the tapped one is tinted, so only
					// one key is highlighted at a time.
					for (int i = 0; i < keysColumn.getChildCount(); i++) {
						TextView keyText = (TextView) keysColumn.getChildAt(i)
								.findViewById(R.id.celltext);
						keyText.setBackgroundColor(Color.WHITE);
					}
					v.setBackgroundColor(context.getResources().getColor(
                            R.color.green_main_color_trans));
					selectedKey = key;
					ArrayList<Integer> checkedValues = answer.selectedValues
                            .get(key);
					// The setChecked calls below only mirror the stored list for the new key; with
					// changing set, the toggle listeners neither edit that list nor save.
					changing = true;
					for (int i = 0; i < valuesColumn.getChildCount(); i++) {
						// i is boxed to Integer, so contains compares it with the stored option
						// indexes rather than treating it as a list position.
						if (checkedValues.contains(i)) {
							ToggleButton button = (ToggleButton) valuesColumn
                                    .getChildAt(i).findViewById(
                                            R.id.cellbutton);
							button.setChecked(true);
						} else {
							ToggleButton button = (ToggleButton) valuesColumn
                                    .getChildAt(i).findViewById(
                                            R.id.cellbutton);
							button.setChecked(false);
						}
					}
					changing = false;
				}
			});
			keysColumn.addView(keyCell);
		}

		String value;
		for (int i = 0; i < values.size(); i++) {
			value = values.get(i).label;
			final int index = i;
			final View valueCell = getCheckableCell(context, value);
			final ToggleButton vButton = (ToggleButton) valueCell
                    .findViewById(R.id.cellbutton);
			vButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
					// Programmatic changes and taps made before any key is chosen fall through
					// without touching the answer.
					if (!MAStringUtils.isEmpty(selectedKey) && !changing) {
						if (isChecked) {
							// An exclusive option clears the key's list and unchecks every other
							// toggle under changing, and its own index is added below. For
							// example, with the list at [0,2], checking exclusive option 3 gives
							// [3].
							if (values.get(index).isExclusive) {
								changing = true;
								answer.selectedValues.get(selectedKey).clear();
								for (int i = 0; i < valuesColumn
                                        .getChildCount(); i++) {
									CompoundButton vButton = (CompoundButton) valuesColumn
                                            .getChildAt(i).findViewById(
                                                    R.id.cellbutton);
									if ((vButton != null)
                                            && !buttonView
                                            .equals(vButton)) {
										vButton.setChecked(false);
									}
								}
								changing = false;
							} else {
								// A non-exclusive option unchecks any stored exclusive one.
								// Because changing is false, that toggle's listener runs its
								// unchecked branch, removing the index and saving. For example,
								// with [3] where 3 is exclusive, checking 1 first empties the list
								// and then gives [1].
								for (int i = 0; i < values.size(); i++) {
									if (values.get(i).isExclusive
                                            && answer.selectedValues.get(
                                            selectedKey).contains(i)) {
										ToggleButton vButton = (ToggleButton) valuesColumn
                                                .getChildAt(i).findViewById(
                                                        R.id.cellbutton);
										if (vButton != null)
											vButton.setChecked(false);
									}
								}
							}
							// Guards against duplicates, so saving and redrawing happen only when
							// the list actually gains the index.
							if (!answer.selectedValues.get(selectedKey)
                                    .contains(index)) {
								answer.selectedValues.get(selectedKey).add(
                                        index);
								answer.saveToDB();
								drawRequired(fillErrorBackground,
                                        requiredAsterisk, answer, title);
							}
						} else {
							// indexOf is passed the boxed option index to find its position, and
							// remove(int) then deletes by that position; passing the option index
							// to remove directly would delete by position instead.
							int removeIndex = answer.selectedValues.get(
                                    selectedKey).indexOf(index);
							if (removeIndex >= 0) {
								answer.selectedValues.get(selectedKey).remove(
                                        removeIndex);
								answer.saveToDB();
								drawRequired(fillErrorBackground,
                                        requiredAsterisk, answer, title);
							}
						}
					}
				}
			});
			valuesColumn.addView(valueCell);
		}

		// Sets the initial marker state from the stored answer before any toggle is touched.
		drawRequired(fillErrorBackground, requiredAsterisk, answer, title);
		return view;
	}

	/**
	 * Builds a TableLayout whose header row holds a blank corner cell and then the option labels.
	 * Each key row holds the key cell and then one toggle per option, checked from the stored
	 * list, so child k+1 of a row belongs to option k.
	 */
	private View getTabletView(Activity activity, final AnswerTable answer) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.step_element_table, null);

		final TextView requiredAsterisk = (TextView) view
                .findViewById(R.id.required_asterisk);
		fillErrorBackground = view.findViewById(R.id.table_error_background);
		final TextView title = (TextView) view
                .findViewById(R.id.element_table_caption);
		final ViewGroup tableContainer = (ViewGroup) view
                .findViewById(R.id.table_container);

		ViewGroup content = (ViewGroup) inflater.inflate(
                R.layout.step_element_table_tablet, null);
		tableContainer.addView(content);

		TableLayout main = new TableLayout(activity);

		// Header row: empty corner cell followed by the value labels
		TableRow headerRow = new TableRow(activity);
		headerRow.addView(getTabletTextCell(activity, ""));
		for (int j = 0; j < values.size(); j++) {
			headerRow.addView(getTabletTextCell(activity,
                    values.get(j).label));
		}
		main.addView(headerRow);

		for (int i = 0; i < keys.size(); i++) {
			final String key = keys.get(i);
			final TableRow keyRow = new TableRow(activity);
			keyRow.addView(getTabletTextCell(activity, key));

			for (int j = 0; j < values.size(); j++) {
				View valuesCell = getTabletCheckableCell(activity);
				final int valueIndex = j;
				final ToggleButton bt = (ToggleButton) valuesCell
                        .findViewById(R.id.cellbutton);
				// Requires selectedValues to already hold a list for this key.
				bt.setChecked(answer.selectedValues.get(key).contains(
                        valueIndex));
				bt.setBackgroundDrawable(activity.getResources().getDrawable(
                        R.drawable.table_selector));
				bt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
						// No selected-key check is needed here, because each row's key is fixed
						// when the listener is created.
						if (!changing) {
							if (isChecked) {
								if (values.get(valueIndex).isExclusive) {
									changing = true;
									answer.selectedValues.get(key).clear();
									// The loop walks every child of the row, including the key
									// text cell; the null check skips cells that have no toggle.
									for (int k = 0; k < keyRow
                                            .getChildCount(); k++) {
										ToggleButton vButton = (ToggleButton) keyRow
                                                .getChildAt(k)
                                                .findViewById(R.id.cellbutton);
										if ((vButton != null)
                                                && !vButton.equals(bt)) {
											vButton.setChecked(false);
										}
									}
									changing = false;
								} else {
									// Child k+1 is used because position 0 of the row is the key
									// cell.
									for (int k = 0; k < values.size(); k++) {
										if (values.get(k).isExclusive
                                                && answer.selectedValues.get(
                                                key).contains(k)) {
											// first cell of the row holds the key text
											ToggleButton vButton = (ToggleButton) keyRow
                                                    .getChildAt(k + 1)
                                                    .findViewById(
                                                            R.id.cellbutton);
											if (vButton != null)
												vButton.setChecked(false);
										}
									}
								}
								if (!answer.selectedValues.get(key).contains(
                                        valueIndex)) {
									answer.selectedValues.get(key).add(
                                            valueIndex);
								}
							} else {
								int removeIndex = answer.selectedValues.get(key)
                                        .indexOf(valueIndex);
								if (removeIndex >= 0) {
									answer.selectedValues.get(key).remove(
                                            removeIndex);
								}
							}
						}
						// Unlike the phone view, this saves after every callback not made while
						// changing is set, even when the list did not change. The exclusive branch
						// resets changing before this point, so it saves exactly once.
						if (!changing) {
							answer.saveToDB();
							drawRequired(fillErrorBackground, requiredAsterisk,
                                    answer, title);
						}
					}
				});
				keyRow.addView(valuesCell);
			}
			main.addView(keyRow);
		}
		LinearLayout l = new LinearLayout(activity);
		l.setOrientation(LinearLayout.VERTICAL);
		((ViewGroup) content.findViewById(R.id.contents)).addView(main);

		drawRequired(fillErrorBackground, requiredAsterisk, answer, title);
		return view;
	}

	/**
	 * Phone key cell: inflated text cell with black text; the caller attaches the click handling.
	 */
	private View getTextCell(Activity activity, String value) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.table_text_cell, null);
		TextView t = (TextView) view.findViewById(R.id.celltext);
		t.setTextColor(Color.BLACK);
		t.setText(value);
		return view;
	}

	private View getTabletTextCell(Activity activity, String value) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.table_tablet_text_cell, null);
		TextView t = (TextView) view.findViewById(R.id.celltext);
		t.setTextColor(Color.BLACK);
		t.setText(value);
		return view;
	}

	/**
	 * Clearing textOn and textOff keeps the option label shown in both states instead of the
	 * toggle's default on and off text.
	 */
	private View getCheckableCell(Activity activity, String value) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.table_toggle_cell, null);
		ToggleButton button = (ToggleButton) view.findViewById(R.id.cellbutton);
		button.setTextOff(null);
		button.setTextOn(null);
		button.setTextColor(Color.BLACK);
		button.setText(value);
		return view;
	}

	/**
	 * Tablet toggles carry no label, because the header row shows the option names above each
	 * column.
	 */
	private View getTabletCheckableCell(Activity activity) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater
				.inflate(R.layout.table_tablet_toggle_cell, null);
		ToggleButton button = (ToggleButton) view.findViewById(R.id.cellbutton);
		button.setTextOff(null);
		button.setTextOn(null);
		button.setText("");
		return view;
	}

	/**
	 * After the base drawing, an optional element whose answer has a value but is invalid still
	 * shows the asterisk. It is colored red, together with the title, when the report's flow has
	 * showError set, and gray otherwise.
	 */
	@Override
	protected void drawRequired(View fillError, TextView asterisk,
                                Answer answer, TextView title) {
		super.drawRequired(fillError, asterisk, answer, title);
		if (answer == null) {
			return;
		}

		// The showError flag comes from the TaskFlowManager that belongs to this answer's report.
		boolean showError = TaskFlowManager.getByReportId(
                mContext, answer.getReportId()).getShowError();

		if (!isRequired() && !answer.isValid()
                && !MAStringUtils.isEmpty(answer.getValue())) {
			asterisk.setVisibility(View.VISIBLE);
			if (showError && !answer.isValid()) {
				asterisk.setTextColor(mContext.getResources().getColor(
                        R.color.red_main_color));
				if (title != null) {
					title.setTextColor(mContext.getResources().getColor(
                            R.color.red_main_color));
				}
			} else {
				asterisk.setTextColor(mContext.getResources().getColor(
                        R.color.gray_middle_light_color));
				if (title != null) {
					title.setTextColor(mContext.getResources().getColor(
                            R.color.gray_middle_color));
				}
			}
		}
	}
}
