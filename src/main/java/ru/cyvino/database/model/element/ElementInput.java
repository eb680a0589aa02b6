/*
 * Builds the editable text field for an input element, in a numeric or a general layout chosen by
 * the element's format, and keeps the shared Answer in step with it. The hint comes from the
 * placeholder or a default string, plus any min/max range. Every edit writes the text back to the
 * AnswerInput and redraws the required and error markers. On focus the soft keyboard is raised,
 * and string fields also pause or resume the audio service while TaskFlowActivity.recordAllTime is
 * set. drawRequired reads the EditText stored by getView, so getView must run first.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerInput;
import ru.cyvino.project.TaskFlowActivity;
import ru.cyvino.project.TaskFlowManager;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.ServiceManager;

public class ElementInput extends Element {

    /**
     * Background view handed to drawRequired; it is reassigned on every getView call, so it always
     * points at the most recently inflated layout.
     */
    private View fillErrorBackground;
    public EditText element;

    protected ElementInput(Context context, JSONObject json, String type, String scenarioId) throws JSONException {
        super(context, json, type, scenarioId);
    }

    protected ElementInput(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public View getView(final Activity context, final Answer answer) {
        LayoutInflater inflater = context.getLayoutInflater();

        LinearLayout wrapper;

        // Only "digits" gets the numeric layout; "string" and any other format share the general
        // one.
        if (getFormat().equals("digits")) {
            wrapper = (LinearLayout) inflater.inflate(R.layout.step_element_input_digits, null);
        } else {
            wrapper = (LinearLayout) inflater.inflate(R.layout.step_element_input, null);
        }

        fillErrorBackground = wrapper.findViewById(R.id.input_error_background);
        element = (EditText) wrapper.findViewById(R.id.edit_text);

        // Asks the parent chain not to intercept touch events, so an enclosing scrolling container
        // does not take gestures meant for the field.
        element.getParent().requestDisallowInterceptTouchEvent(true);

        final TextView requiredAsterisk = (TextView) wrapper.findViewById(R.id.required_asterisk);
        // The stored text is loaded before the TextWatcher is attached, so filling the field here
        // does not fire afterTextChanged or rewrite the answer.
        element.setText(((AnswerInput) answer).getText());

        if (getFormat().equals("digits")) {
            String hint;
            if (MAStringUtils.isEmpty(getPlaceholder())) {
                hint = context.getString(R.string.input_digit);
            } else {
                hint = getPlaceholder();
            }

            // A min or max of 0 counts as unset. With min 5 and max 10 the hint becomes
            // placeholder + " (" + from-string + " 5 " + to-string + " 10)". With only max 10 it
            // becomes placeholder + " (" + to-string + " 10)", without the leading space.
            if (getMin() != 0 || getMax() != 0) {
                hint += " (";

                if (getMin() != 0) {
                    hint += context.getString(R.string.input_digit_from) + " " + getMin();
                }
                if (getMax() != 0) {
                    if (getMin() != 0){
                        hint += " " + context.getString(R.string.input_digit_to) + " " + getMax();
                    } else {
                        hint += context.getString(R.string.input_digit_to) + " " + getMax();
                    }
                }
                hint += ")";
            }

            element.setHint(hint);
        } else if (getFormat().equals("string")) {
            String hint;
            if (MAStringUtils.isEmpty(getPlaceholder())) {
                hint = context.getString(R.string.input_text);
            } else {
                hint = getPlaceholder();
            }

            element.setHint(hint);

        }

        element.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                ((AnswerInput) answer).setText(s.toString().replaceAll("\"", "\'"));
                drawRequired(fillErrorBackground, requiredAsterisk, answer, null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        element.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager im = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
                // For string fields in record-all-time mode, the audio service is stopped while
                // the field has focus and started again when focus leaves. The running checks keep
                // it from being stopped or started twice.
                if (TaskFlowActivity.recordAllTime && getFormat().equals("string")) {
                    if (hasFocus) {
                        if (ServiceManager.isPrimeAudioServiceRunning(context)) {
                            ServiceManager.stopPrimeAudioService(context);
                        }
                    } else {
                        if (!ServiceManager.isPrimeAudioServiceRunning(context)) {
                            ServiceManager.startPrimeAudioService(context);
                        }
                    }
                }
            }
        });

        // The initial draw makes the markers match the answer loaded above before the user types.
        drawRequired(fillErrorBackground, requiredAsterisk, answer, null);

        return wrapper;
    }

    @Override
    protected void drawRequired(View viewInput, TextView requiredText, Answer answer, TextView zoneName) {
        super.drawRequired(viewInput, requiredText, answer, zoneName);

        // The task flow is looked up by the answer's report id on every redraw, so toggling its
        // error flag changes what the next redraw shows.
        boolean showErrors = TaskFlowManager.getByReportId(mContext, answer.getReportId()).getShowError();

        // A non-required numeric field with a non-empty but invalid value still shows the
        // asterisk. It is red when errors are being shown and gray otherwise, and zoneName, when
        // given, is coloured the same way.
        if (getFormat().equals("digits") && !isRequired() &&
            !answer.isValid() && !MAStringUtils.isEmpty(answer.getValue())){
            requiredText.setVisibility(View.VISIBLE);
            if (showErrors && !answer.isValid()) {
                requiredText.setTextColor(mContext.getResources().getColor(R.color.red_main_color));
                if (zoneName != null) {
                    zoneName.setTextColor(mContext.getResources().getColor(R.color.red_main_color));
                }
            } else {
                requiredText.setTextColor(mContext.getResources().getColor(R.color.gray_middle_light_color));
                if (zoneName != null) {
                    zoneName.setTextColor(mContext.getResources().getColor(R.color.gray_middle_color));
                }
            }
        }

        // Only required, invalid answers get the pink background, and only once errors are shown.
        // Every other case resets it to white, which clears an earlier error.
        if (isRequired() && showErrors && !answer.isValid()) {
            element.setBackgroundColor(mContext.getResources().getColor(R.color.pink_error));
        } else {
            element.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
        }
    }
}
