/*
 * Shows a select question as a list of checkboxes or radio buttons, one per advanced option, and
 * keeps an AnswerSelect in step with what is ticked. parseOptions loads the options from the JSON
 * "options" field or column, or translateFromSimpleToAdvanced wraps the plain options list.
 * getOptionsAsString writes them back in the same JSON shape. An option with a non-empty key gets
 * a container just below its button. While the option is checked, the element found by that key is
 * drawn there; when it is unchecked, that element's answer is wiped and saved. One state field,
 * shared by every button of the element, lets the change listener undo a change, ask for
 * confirmation and then reapply the change without asking twice.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerAudio;
import ru.cyvino.database.model.answer.AnswerBarcode;
import ru.cyvino.database.model.answer.AnswerDate;
import ru.cyvino.database.model.answer.AnswerInput;
import ru.cyvino.database.model.answer.AnswerPhoto;
import ru.cyvino.database.model.answer.AnswerSelect;
import ru.cyvino.project.TaskFlowActivity;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;

public class ElementSelectFlat extends ElementSelect {

  /**
   * Each entry holds a label, an exclusive flag and a key naming an attached element. An empty key
   * means the option has no attached element. getView iterates this list directly, so it must be
   * non-null by then.
   */
  public ArrayList<AdvancedOptions> advancedOptions;

  /**
   * Stays at STATE_DEFAULT between events. UNCHECKING_BEFORE_DIALOG makes nested listener calls
   * return at once. STATE_CONFIRMED lets a reapplied change, and every change it cascades to, skip
   * the dialog.
   */
  private int state = STATE_DEFAULT;
  public final static int STATE_DEFAULT = 0;
  public final static int UNCHECKING_BEFORE_DIALOG = 1;
  public final static int STATE_CONFIRMED = 2;

  /**
   * The RadioGroup of the most recently built view, passed to drawRequired as the area that shows
   * the fill error.
   */
  private View fillErrorBackground;

  protected ElementSelectFlat(Context context, JSONObject jsonObject, String questionnaireId, String stepId) throws JSONException {
    super(context, jsonObject, questionnaireId, stepId);
  }

  protected ElementSelectFlat(Context context, Cursor c) {
    super(context, c);
    // The options column may be empty or fail to parse and leave advancedOptions null or empty.
    // The plain options list is then wrapped: every option gets an empty key and is not exclusive.
    // advancedOptions must keep no field initializer, or a value assigned while the superclass
    // constructor runs would be overwritten.
    if (advancedOptions == null || advancedOptions.isEmpty()) {  // простые опции переводятся в advancedOptions
      translateFromSimpleToAdvanced();
    }
  }

  /**
   * Builds a new view on each call and rebinds fillErrorBackground to it. The listeners capture
   * this answer object and write ticks straight into it.
   */
  @Override
  public View getView(final Activity context, Answer ans) {
    final AnswerSelect answer = (AnswerSelect) ans;

    LayoutInflater inflater = context.getLayoutInflater();
    View root = inflater.inflate(R.layout.step_element_select, null);
    final TextView reqAsterisk = (TextView) root.findViewById(R.id.required_asterisk);

    final RadioGroup mSelectGroup = (RadioGroup) root.findViewById(R.id.select_root);
    fillErrorBackground = mSelectGroup;

    final TextView mElementCaption = (TextView) root.findViewById(R.id.element_select_caption);

    if (MAStringUtils.isNotEmpty(getPlaceholder())){
      mElementCaption.setText(getPlaceholder());
    } else {
      // Without a placeholder, the checkbox caption depends on which bounds are positive. For
      // example, min 2 with max 0 gives the "only min" text, then 2, then the ending; min 1 with
      // max 3 gives the start text, 1, the "to" text and 3. Radio lists always get the radio
      // title.
      mElementCaption.setText(getFormat().equals("checkboxes") ?
          getMin() <= 0 && getMax() <= 0 ? context.getString(R.string.checkbox_title) :
              getMin() > 0 && getMax() <= 0 ? context.getString(R.string.checkbox_only_min) + " " + getMin() + " " + context.getString(R.string.checkbox_end) :
                  getMin() <= 0 && getMax() > 0 ? context.getString(R.string.checkbox_only_max) + " " + getMax() + " " + context.getString(R.string.checkbox_end) :
                      context.getString(R.string.checkbox_start) + " " + getMin() + " " + context.getString(R.string.checkbox_to) + " " + getMax() + " " + context.getString(R.string.checkbox_end)
          : context.getString(R.string.radio_title));
    }

    int itemsSize = advancedOptions.size();
    for (int i = 0; i < itemsSize; i++) {
      final AdvancedOptions option = advancedOptions.get(i);
      final CompoundButton item;
      // Only the "checkboxes" format gets checkboxes; every other format gets radio buttons, whose
      // single choice the listener also enforces by clearing the other buttons.
      if (getFormat().equals("checkboxes")) {
        item = (CheckBox) inflater.inflate(R.layout.step_element_select_check, null);
      } else {
        item = (RadioButton) inflater.inflate(R.layout.step_element_select_radio, null);
      }
      mSelectGroup.addView(item, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));

      // контейнер для дополнительного элемента, привязанного к опции по ключу
      final LinearLayout elementContainer;
      // A keyed option's container is added to the group right after its button, so the group's
      // children mix buttons, containers and dividers. Every loop over the children therefore
      // filters on CompoundButton.
      if (MAStringUtils.isNotEmpty(option.key)) {
        elementContainer = (LinearLayout) inflater.inflate(R.layout.chooser_addon_container, null);
        mSelectGroup.addView(elementContainer);
      } else {
        elementContainer = null;
      }

      item.setText(option.label.trim());
      // The tag lets the listener find each button's option when it scans the group.
      item.setTag(option);
      // The initial state is set before the listener is attached, so restoring a saved answer
      // shows no dialog, sends no task and writes nothing to the answer.
      item.setChecked(answer.isChecked(option.label));

      if (item.isChecked()) {
        if (elementContainer != null) {
          // For a checked option, the attached element comes from the activity, is drawn now, and
          // the activity is told it is on screen.
          Element addon = ((TaskFlowActivity) context).getElement(option.key);
          if (addon != null) {
            addon.setElementListener(listener);
            View addonElement = addon.getView((Activity) context, Answer.getOrCreateAnswerForElement((Activity) context, addon,
                TaskFlowActivity.reportId));
            elementContainer.addView(addonElement);
            ((TaskFlowActivity) context).setElementIsDrawn(true, addon.getId());
          }
        }
      } else {
        if (elementContainer != null) {
          // For an unchecked option, the element is looked up by key and step only to tell the
          // activity it is not drawn.
          Element addon = Element.loadByKeyAndStepId(context, option.key, getStepId());
          if (addon != null) {
            ((TaskFlowActivity) context).setElementIsDrawn(false, addon.getId());
          }
        }
      }

      item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
          System.out.println("TEST1 STATe" + " " + state);
          if (state == UNCHECKING_BEFORE_DIALOG)  // needed to avoid looping call of OnCheckedChangeListener while alertdialog is showing
            return;

          // Confirmation is only considered when the answer already has a checked option and the
          // touched option has an attached element.
          if (!MAStringUtils.isEmpty(answer.getFirstCheckedOption()) && !MAStringUtils.isEmpty(option.key)) {  // blocks changing an option with an attached element without confirmation
            if (state != STATE_CONFIRMED) {  // needed to avoid looping call of OnCheckedChangeListener after confirmation
              // Within that case, only checking an exclusive option or unchecking a keyed one
              // asks; checking a non-exclusive keyed option goes straight through. For example,
              // with "A" checked, ticking an exclusive keyed option is undone at once and the
              // dialog opens; OK ticks it again.
              if (option.isExclusive || !isChecked) {
                state = UNCHECKING_BEFORE_DIALOG;  // changing state so listener will not interfere while restoring the option

                System.out.println("TEST1 UNCHECKING" + " " + state);
                if (isChecked) {  // setting chosen option to previous state
                  item.setChecked(false);
                } else {
                  item.setChecked(true);
                }
                // Reset right after the undo, so the next change made by the user is handled
                // normally. Cancel leaves the undone state and the answer untouched.
                state = STATE_DEFAULT;

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.change_option));
                builder.setPositiveButton(context.getString(R.string.ok_btn),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        // CONFIRMED stays set while item.setChecked runs. That re-entry, and every
                        // button it unchecks in cascade, passes the confirmation check without
                        // another dialog; the state drops back to default once the call returns.
                        state = STATE_CONFIRMED;  // changing state so listener will not ask again
                        item.setChecked(isChecked);  // switching option
                        state = STATE_DEFAULT;
                      }
                    });
                builder.setCancelable(false);
                builder.setNegativeButton(context.getString(R.string.cancel_btn), null);
                builder.create().show();
                return;
              }
            }
          }

          // Codes 8, 9 and 7 go to the element listener only when a radio option is being checked:
          // 8 before the answer changes, 9 after it.
          if (!getFormat().equals("checkboxes") && isChecked) {
            listener.performTask(8, null, ElementSelectFlat.this);
          }

          // Checking an exclusive option clears every other button. Each setChecked(false)
          // re-enters this listener for that button, which records it as unchecked and clears its
          // attached element.
          if (option.isExclusive && isChecked) {
            for (int i = 0; i < mSelectGroup.getChildCount(); i++) {
              View child = mSelectGroup.getChildAt(i);
              if (child instanceof CompoundButton) {
                CompoundButton btn = (CompoundButton) child;
                if (btn != buttonView)
                  btn.setChecked(false);
              }
            }
          } else {
            // Checking a non-exclusive option clears all exclusive ones. The current option is not
            // exclusive in this branch, so it is left alone.
            if (isChecked) {
              for (int i = 0; i < mSelectGroup.getChildCount(); i++) {
                View child = mSelectGroup.getChildAt(i);
                if (child instanceof CompoundButton) {
                  CompoundButton btn = (CompoundButton) child;
                  AdvancedOptions buttonOption = (AdvancedOptions) btn.getTag();
                  // unchecking exclusive options
                  if (buttonOption.isExclusive)
                    btn.setChecked(false);
                }
              }
            }
          }

          // In the radio format, checking one option clears the rest through the same re-entry.
          if (isChecked && !getFormat().equals("checkboxes")) {
            // Reset others.
            for (int i = 0; i < mSelectGroup.getChildCount(); i++) {
              View child = mSelectGroup.getChildAt(i);
              if (child instanceof CompoundButton) {
                CompoundButton btn = (CompoundButton) child;
                if (btn != buttonView)
                  btn.setChecked(false);
              }
            }
          }

          // Written after the cascades above, so this option's entry is the last change made to
          // the answer.
          answer.setChecked(option.label, isChecked, option.isExclusive);

          if (isChecked) {
            if (elementContainer != null) {
              Element addon = ((TaskFlowActivity) context).getElement(option.key);
              if (addon != null) {
                addon.setElementListener(listener);
                View addonElement = addon.getView(context,
                    Answer.getOrCreateAnswerForElement(context, addon, TaskFlowActivity.reportId));
                elementContainer.addView(addonElement);

                ((TaskFlowActivity) context).setElementIsDrawn(true, addon.getId());
              }
            }
          } else {
            // Unchecking an option marks its attached element as not drawn. It also empties that
            // element's answer according to its type and saves it, so the element keeps no value
            // once its option is off.
            if (elementContainer != null) {
              Element addon = Element.loadByKeyAndStepId(context, option.key, getStepId());
              if (addon != null) {
                ((TaskFlowActivity) context).setElementIsDrawn(false, addon.getId());

                // очищаем ответ на дополнительный элемент снятой опции
                Answer addonAnswer = Answer.getOrCreateAnswerForElement(context, addon, TaskFlowActivity.reportId);
                if (addonAnswer != null) {
                  addonAnswer.setValue("");
                  if (addonAnswer instanceof AnswerInput) {
                    AnswerInput inputAns = (AnswerInput) addonAnswer;
                    inputAns.setText("");
                  } else if (addonAnswer instanceof AnswerBarcode) {
                    AnswerBarcode barcodeAns = (AnswerBarcode) addonAnswer;
                    barcodeAns.removeCodes();
                  } else if (addonAnswer instanceof AnswerAudio) {
                    AnswerAudio answerAudio = (AnswerAudio) addonAnswer;
                    answerAudio.clearRecords();
                  } else if (addonAnswer instanceof AnswerPhoto) {
                    AnswerPhoto answerPhoto = (AnswerPhoto) addonAnswer;
                    answerPhoto.clearUris();
                  } else if (addonAnswer instanceof AnswerDate) {
                    AnswerDate answerDate = (AnswerDate) addonAnswer;
                    answerDate.clearDateTime();
                  }

                  addonAnswer.saveToDB();
                }

                // With the views removed, the element is built again from its cleared answer when
                // the option is checked later.
                elementContainer.removeAllViews();
              }
            }
          }

          // Recomputed on every change, so the required marker and the error background follow the
          // current answer.
          drawRequired(fillErrorBackground, reqAsterisk, ans, mElementCaption);

          if (!getFormat().equals("checkboxes") && isChecked)
            listener.performTask(9, null, ElementSelectFlat.this);

          // Code 7 is sent only when goTo equals 1 and the radio option just checked has no
          // attached element to fill in.
          if (!getFormat().equals("checkboxes") && getGoTo() == 1 && isChecked && elementContainer == null) {
            listener.performTask(7, null, ElementSelectFlat.this);
          }
        }
      });

      // Dividers go between buttons only, never after the last one.
      if (i < itemsSize - 1) {
        inflater.inflate(R.layout.divider, mSelectGroup);
      }
    }

    drawRequired(fillErrorBackground, reqAsterisk, ans, mElementCaption);

    return root;
  }

  @Override
  public ContentValues getContentValues() {
    // The options column is written only when advancedOptions exists; otherwise the superclass
    // values are returned unchanged.
    if (advancedOptions != null) {
      ContentValues cv = super.getContentValues();
      cv.put("options", getOptionsAsString());
      return cv;
    }
    return super.getContentValues();
  }

  /**
   * Writes the same label, is_exclusive and key shape that parseOptions reads. A JSON error is
   * logged, and the array built up to that point is returned.
   */
  public String getOptionsAsString() {
    JSONArray opts = new JSONArray();
    try {
      for (int i = 0; i < advancedOptions.size(); i++) {
        JSONObject obj = new JSONObject();
        obj.put("label", advancedOptions.get(i).label);
        obj.put("is_exclusive", advancedOptions.get(i).isExclusive);
        obj.put("key", advancedOptions.get(i).key);
        opts.put(obj);
      }
    } catch (JSONException ex) {
      MALogger.logException(ex);
    }
    return opts.toString();
  }

  @Override
  protected void fillWithCursor(Cursor c) {
    super.fillWithCursor(c);
    // getColumnIndexOrThrow sits outside the try, so a table without an "options" column throws
    // here. An unparsable value is only logged and leaves advancedOptions as it was.
    String optionsStr = c.getString(c.getColumnIndexOrThrow("options"));
    if (MAStringUtils.isNotEmpty(optionsStr)) {
      try {
        JSONArray optionsArr = new JSONArray(optionsStr);
        parseOptions(optionsArr);
      } catch (Exception e) {
        MALogger.logException(e);
      }
    }
  }

  @Override
  protected void fillWithJSON(JSONObject json) throws JSONException {
    super.fillWithJSON(json);
    if (json.has("options")) {
      // optJSONArray returns null when "options" is not an array, and parseOptions then changes
      // nothing. This path never wraps the plain list.
      JSONArray opts = json.optJSONArray("options");
      parseOptions(opts);
    }
  }

  /**
   * заполняет advancedOptions из json-массива
   * @param opts массив элементов options
   */
  private void parseOptions(JSONArray opts) {
    // An empty array also keeps the current list; only a non-empty array replaces it.
    if (opts == null) return;

    if (opts.length() > 0) {
      advancedOptions = new ArrayList<>();
      // A failing entry, such as one that is not an object, stops the loop but keeps the entries
      // read before it. A missing label or key becomes "" and a missing flag becomes false.
      try {
        for (int i = 0; i < opts.length(); i++) {
          JSONObject jAdvOption = opts.getJSONObject(i);
          AdvancedOptions advancedOption = new AdvancedOptions();
          advancedOption.label = jAdvOption.optString("label");
          advancedOption.isExclusive = jAdvOption.optBoolean("is_exclusive");
          advancedOption.key = jAdvOption.optString("key");
          advancedOptions.add(advancedOption);
        }
      } catch (Exception ex) {
        MALogger.logException(ex);
      }
    }
  }

  /**
   * Переводит простой список options в список advancedOptions
   */
  private void translateFromSimpleToAdvanced() {
    advancedOptions = new ArrayList<>();
    for (int i = 0; i < options.size(); i++) {
      AdvancedOptions opt = new AdvancedOptions();
      opt.label = options.get(i);
      advancedOptions.add(opt);
    }
  }
}
