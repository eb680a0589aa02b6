/*
 * Renders a date and/or time answer as two tap-to-pick text fields and writes the picked value
 * back into an AnswerDate. getView inflates the layout, chooses which fields show from the
 * element's format, and attaches touch listeners that open DatePickerFragment or
 * TimePickerFragment. Each fragment formats its result as text ("dd.MM.yyyy", "MM.yyyy" or
 * "HH:mm"), stores it in the answer and calls back into drawRequired, which paints the fields with
 * the pink error colour or white. getView stores the views in fields, and drawRequired and the
 * fragments read them, so getView must have run before either is used.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerDate;
import ru.cyvino.project.TaskFlowManager;
import ru.cyvino.utils.MAStringUtils;

public class ElementDate extends Element {
    /**
     * True only for the "short_date" format; reset on every getView and passed to the date picker
     * so it hides the day and leaves it out of the text.
     */
    private boolean shortDate;
    /**
     * Captured by getView so the picker fragments can hand these views back to drawRequired after
     * a pick.
     */
    private TextView placeholder;
    private TextView requiredAsterisk;
    private View fillErrorBackground;
    /**
     * Package-visible input fields; drawRequired colours both, so they must be assigned before it
     * is called.
     */
    EditText date;
    EditText time;

    protected ElementDate(Context context, JSONObject json, String formCreateDate, String clientLocalDbUpdateDate) throws JSONException {
        super(context, json, formCreateDate, clientLocalDbUpdateDate);
    }

    protected ElementDate(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public View getView(final Activity context, Answer answer) {
        // The cast assumes the caller pairs this element with an AnswerDate; any other Answer type
        // fails here with ClassCastException.
        final AnswerDate answerDate = (AnswerDate) answer;
        LinearLayout view = (LinearLayout) context.getLayoutInflater().inflate(R.layout.step_element_date, null);
        fillErrorBackground = view.findViewById(R.id.date_error_background);
        date = view.findViewById(R.id.date);
        time = view.findViewById(R.id.time);
        placeholder = view.findViewById(R.id.element_date_caption);
        requiredAsterisk = view.findViewById(R.id.required_asterisk);
        date.setText(answerDate.getDateString());
        time.setText(answerDate.getTimeString());
        // Format mapping: "date" and any unknown or null format show only the date field,
        // "short_date" shows only the date field in month-year form, "time" shows only the time
        // field, "date_time" shows both. Calling equals on the literal tolerates a null format.
        boolean isDate = true, isTime = false;
        shortDate = false;
        String format = getFormat();
        if ("date".equals(format)) {
            isDate = true;
        } else if ("short_date".equals(format)) {
            shortDate = true;
        } else if ("time".equals(format)) {
            isDate = false;
            isTime = true;
        } else if ("date_time".equals(format)) {
            isDate = true;
            isTime = true;
        }
        date.setVisibility(isDate ? View.VISIBLE : View.GONE);
        time.setVisibility(isTime ? View.VISIBLE : View.GONE);
        // Runs after date and time are assigned, because the override paints both fields.
        drawRequired(fillErrorBackground, requiredAsterisk, answer, placeholder);
        date.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event opens the picker and is consumed; other events return
                // false so the EditText still receives them. Each tap shows a new fragment.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DatePickerFragment datePickerFragment = new DatePickerFragment(ElementDate.this, date, answerDate, shortDate);
                    // The activity must be an AppCompatActivity, since the support fragment
                    // manager is taken from it.
                    datePickerFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "date_picker");
                    return true;
                } else {
                    return false;
                }
            }
        });
        time.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    TimePickerFragment timePickerFragment = new TimePickerFragment(ElementDate.this, time, answerDate);
                    timePickerFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "time_picker");
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Without a placeholder the caption keeps whatever text the layout gives it.
        if (MAStringUtils.isNotEmpty(getPlaceholder())) {
            placeholder.setText(getPlaceholder());
        }
        return view;
    }

    /**
     * Besides the base handling, colours both fields pink when the element is required, the
     * report's flow has error display switched on, and the answer is not valid; in every other
     * case both go white. The pickers call it again after each pick so the colour follows the new
     * answer.
     */
    @Override
    protected void drawRequired(View fillErrorBackground, TextView requiredAsterisk, Answer answer, TextView text) {
        super.drawRequired(fillErrorBackground, requiredAsterisk, answer, text);
        boolean isShowError = TaskFlowManager.getByReportId(mContext, answer.getReportId()).getShowError();
        if (isRequired() && isShowError && !answer.isValid()) {
            date.setBackgroundColor(mContext.getResources().getColor(R.color.pink_error));
            time.setBackgroundColor(mContext.getResources().getColor(R.color.pink_error));
        } else {
            date.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
            time.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
        }
    }

    /**
     * Static, as the fragment manager requires of the fragments it adds; the element it belongs to
     * comes in the constructor. A copy that the fragment manager re-creates has no element and
     * ignores the pick.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private TextView textView;
        private AnswerDate answer;
        private ElementDate element;
        private boolean shortDate;

        public DatePickerFragment() {
            super();
        }

        public DatePickerFragment(ElementDate element, TextView for_element, AnswerDate answer, boolean shortDate) {
            super();
            textView = for_element;
            this.element = element;
            this.shortDate = shortDate;
            this.answer = answer;
        }

        @Override
        public Dialog onCreateDialog(Bundle state) {
            // The dialog always opens on the current date; the answer's stored date is not read
            // here.
            Calendar c = Calendar.getInstance();
            int year, month, day;
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

            if (shortDate) {
                // Hide the day spinner via reflection so only month and year can be picked
                try {
                    // The fields are looked up by name on the dialog and picker classes; if a name
                    // is not found nothing is hidden, and any reflection exception is swallowed,
                    // so the dialog then shows the full date including the day.
                    Field[] datePickerDialogFields = dialog.getClass().getDeclaredFields();
                    for (Field datePickerDialogField : datePickerDialogFields) {
                        if (datePickerDialogField.getName().equals("mDatePicker")) {
                            datePickerDialogField.setAccessible(true);
                            DatePicker datePicker = (DatePicker) datePickerDialogField.get(dialog);
                            Field[] datePickerFields = datePickerDialogField.getType().getDeclaredFields();
                            for (Field datePickerField : datePickerFields) {
                                if ("mDaySpinner".equals(datePickerField.getName())) {
                                    datePickerField.setAccessible(true);
                                    Object dayPicker = datePickerField.get(datePicker);
                                    ((View) dayPicker).setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                } catch (Exception ignored) { }
            }
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker arg0, int year, int month, int day) {
            if (element == null) {
                return;
            }
            // Month arrives zero-based, so it is printed as month + 1 and zero-padded when below
            // 9. For example, day 5 and month 2 give "05.03." followed by the year, and with
            // shortDate only "03." plus the year.
            String dateString = "";
            if (!shortDate) {
                dateString += (day < 10 ? "0" : "") + day + ".";
            }
            dateString += (month < 9 ? "0" : "") + (month + 1) + "." + year;
            textView.setText(dateString);
            answer.setDateString(dateString);
            // Re-runs the required check on the element's stored views so the error colour appears
            // or clears at once.
            element.drawRequired(element.fillErrorBackground, element.requiredAsterisk, answer, element.placeholder);
        }
    }

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        private TextView textView;
        private AnswerDate answer;
        private ElementDate element;

        public TimePickerFragment() {
            super();
        }

        public TimePickerFragment(ElementDate element, TextView for_element, AnswerDate answer) {
            super();
            textView = for_element;
            this.element = element;
            this.answer = answer;
        }

        @Override
        public Dialog onCreateDialog(Bundle state) {
            // Starts at the current time. An answer that already holds text splitting into exactly
            // two parts on ":" pre-sets the hour and minute from it; any other shape keeps the
            // current time.
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            if(answer != null && !MAStringUtils.isEmpty(answer.getTimeString())) {
                String[] timeVal = answer.getTimeString().split(":");
                if(timeVal.length == 2) {
                    hour = Integer.parseInt(timeVal[0]);
                    minute = Integer.parseInt(timeVal[1]);
                }
            }

            // The clock shows 12- or 24-hour mode according to the device setting; the stored text
            // is always 24-hour.
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // As with the date fragment, a copy re-created by the fragment manager has no element
            // and drops the result.
            if (element == null) {
                return;
            }
            // Both parts are padded to two digits: hour 7 and minute 5 become "07:05", while hour
            // 14 and minute 30 stay "14:30".
            String timeString = (hourOfDay < 10 ? "0" : "") + hourOfDay + ":" + (minute >= 10 ? ""
                    : "0") + minute;
            textView.setText(timeString);
            answer.setTimeString(timeString);
            element.drawRequired(element.fillErrorBackground, element.requiredAsterisk, answer, element.placeholder);
        }
    }
}
