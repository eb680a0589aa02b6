/*
 * Keeps a date answer as separate date and time strings, stores them as a JSON object in the
 * inherited value text and turns them into epoch seconds when the answer is exported. The
 * element's format decides which parts isValid checks and which pattern getTimestamp parses:
 * dd.MM.yyyy for date, MM.yyyy for short_date, HH:mm for time, and both joined for date_time.
 * setDateString and setTimeString persist at once through saveToDB, while clearDateTime only
 * resets the fields in memory.
 */
package ru.cyvino.database.model.answer;

import android.content.Context;
import android.database.Cursor;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.model.element.Element;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;

public class AnswerDate extends Answer {

    /**
     * Held as typed text and parsed only on export, so any string is kept as entered.
     */
    private String dateString;

    private String timeString;

    public AnswerDate(Context context, long reportId, Element element) {
        super(context, reportId, element);
    }

    public AnswerDate(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public String getDateString() {
        return dateString;
    }

    public void clearDateTime() {
        dateString = null;
        timeString = null;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
        saveToDB();
    }

    public String getTimeString() {
        return timeString;
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
        saveToDB();
    }

    @Override
    protected void saveValue() throws JSONException {
        // org.json drops a key whose value is null, so a missing part is left out of the stored
        // object and comes back as an empty string on restore.
        JSONObject data = new JSONObject();
        data.put("date", dateString);
        data.put("time_string", timeString);
        value = data.toString();
    }

    @Override
    protected void restoreValue() throws JSONException {
        if (value == null) {
            return;
        }

        JSONObject data = new JSONObject(value);
        // Missing keys read as "", which isValidDate and isValidTime treat the same as null.
        dateString = data.optString("date", "");
        timeString = data.optString("time_string", "");
    }

    @Override
    public boolean isValid() {
        // date_time needs both parts filled; every other format needs only the one part it parses.
        String format = getElement().getFormat();
        boolean validateDate = false;
        boolean validateTime = false;
        if ("date".equals(format) || "short_date".equals(format)) {
            validateDate = true;
        } else if ("time".equals(format)) {
            validateTime = true;
        } else if ("date_time".equals(format)) {
            validateDate = validateTime = true;
        } else {
            // неизвестный формат проверяется как дата
            validateDate = true;
        }

        boolean valid = true;
        if (validateDate) {
            valid &= isValidDate();
        }
        if (validateTime) {
            valid &= isValidTime();
        }

        return valid;
    }

    @Override
    public boolean isEmpty() {
        // A date answer counts as empty exactly when it fails isValid, so a date_time answer with
        // only the date filled is both invalid and empty.
        return !isValid();
    }

    @Override
    protected Object serializeValue() {
        // Milliseconds become whole seconds, and 0 is exported as null. Example: format time with
        // "09:30" parses to 34,200,000 ms in UTC and is sent as 34200.
        return getTimestamp() == 0 ? null : getTimestamp() / 1000;
    }

    @Override
    public String getAnswerAsTextValue() {
        String answer = "";
        // Gives "date time", just the date, just the time, or "" when both parts are empty.
        if(!MAStringUtils.isEmpty(dateString)){
            answer +=dateString;
            if(!MAStringUtils.isEmpty(timeString)){
                answer +=" "+timeString;
            }
        } else {
            if(!MAStringUtils.isEmpty(timeString)){
                answer +=timeString;
            }
        }

        return answer;
    }

    private long getTimestamp() {
        // Empty parts fall back to the epoch strings so a half-filled date_time still parses;
        // these defaults give 0 and so export as null.
        String format = element.getFormat();

        String datePattern;
        String date;
        if ("date".equals(format)) {
            datePattern = "dd.MM.yyyy";
            date = MAStringUtils.isEmpty(dateString) ? "01.01.1970" : dateString;
        } else if ("short_date".equals(format)) {
            datePattern = "MM.yyyy";
            date = MAStringUtils.isEmpty(dateString) ? "01.1970" : dateString;
        } else if ("time".equals(format)) {
            datePattern = "HH:mm";
            date = MAStringUtils.isEmpty(timeString) ? "00:00" : timeString;
        } else if ("date_time".equals(format)) {
            datePattern = "dd.MM.yyyy HH:mm";
            date = (MAStringUtils.isEmpty(dateString) ? "01.01.1970" : dateString) +
                " " +
                (MAStringUtils.isEmpty(timeString) ? "00:00" : timeString);
        } else {
            datePattern = "";
            date = "";
        }

        long timestamp;
        try {
            // Parsing in UTC keeps the result independent of the device time zone; a time-only
            // value counts from midnight of 1 January 1970.
            DateTimeFormatter fmt = DateTimeFormat.forPattern(datePattern).withZone(DateTimeZone.UTC);
            DateTime dateTime = fmt.parseDateTime(date);
            timestamp = dateTime.getMillis();
        } catch (Exception e) {
            MALogger.logException(e);
            timestamp = 0;
        }
        // Dates before 1970 give negative millis; they are clamped to 0 and so exported as null,
        // like an empty answer.
        if (timestamp < 0) {
            timestamp = 0L;
        }
        return timestamp;
    }

    /**
     * Checks presence only, not whether the text matches the element's format.
     */
    public boolean isValidDate() {
        return dateString != null && !"".equals(dateString);
    }

    public boolean isValidTime() {
        return timeString != null && !"".equals(timeString);
    }
}
