/*
 * Base of the stored answers a report holds for one element, kept in the answers table as value
 * text plus the location, time and timezone of the save. getOrCreateAnswerForElement looks up the
 * answer for an element and report; if there is none, it builds one from the element's type and
 * format and inserts it once. Later edits go through saveToDB, which stamps location and time,
 * lets the subclass turn its state into value, updates the row by id and marks the report updated.
 * Subclasses turn value into their own state in restoreValue and back in saveValue, and serialize
 * builds the JSON for one answer.
 */
package ru.cyvino.database.model.answer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.DBObject;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.element.ElementHidden;
import ru.cyvino.database.model.element.ElementSelectFlatHidden;
import ru.cyvino.database.table.AnswersTable;
import ru.cyvino.geolocation.SingleLocationService;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.DateTimeUtil;

public abstract class Answer extends DBObject {
    /**
     * Row id, set either from the cursor or by oneTimeSave; saveToDB updates the row with this id.
     */
    private long id;
    private long reportId;
    protected Element element;

    private double lat;
    private double lon;
    private double accuracy;
    private long time;
    protected String value;

    /**
     * Time text with zone, written to the timezone column and sent as prepared_at; it changes
     * whenever time does.
     */
    public String timeWithZone;

    protected Answer(Context context, long reportId, Element element) {
        super(context);

        this.reportId = reportId;
        this.element = element;

        // value is still null here, so restoreValue must build an empty state in that case.
        // Subclass fields it assigns must have no initializer, because initializers run after this
        // constructor and would overwrite them.
        try {
            restoreValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected Answer(Context context, Cursor cursor) {
        super(context, cursor);

        // The element is loaded through the element_id column rather than passed in.
        this.element = Element.loadById(context, cursor.getString(cursor.getColumnIndexOrThrow("element_id")));

        try {
            // Rebuilds the typed state from value, which fillWithCursor reads from the value
            // column.
            restoreValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * No second row is inserted when one already exists for the element and report; the result is
     * null when createAnswerForElement does not know the format.
     */
    public static Answer getOrCreateAnswerForElement(Context context, Element element, long reportId) {
        Answer answer = getAnswerFromElement(context, element, reportId);
        if (answer == null) {
            answer = createAnswerForElement(context, element, reportId);
        }

        return answer;
    }

    private static Answer createAnswerForElement(Context context, Element element, long reportId) {
        Answer answer = null;
        String format = element.getFormat();

        // The counter type is tested before any format, so a counter element gets AnswerInput
        // whatever its format; for every other type, format must be non-null or equals throws.
        if (element.getType().equals("counter"))  {
            answer = new AnswerInput(context, reportId, element);
        }
        else if (format.equals("image")) {
            answer = new AnswerPhoto(context, reportId, element);
        }
        else if (format.equals("string") ||
                format.equals("digits")) {
            answer = new AnswerInput(context, reportId, element);
        }
        else if (format.equals("select") ||
                format.equals("radio") ||
                format.equals("checkboxes")) {
            answer = new AnswerSelect(context, reportId, element);
        }
        else if (format.equals("barcode")) {
            answer = new AnswerBarcode(context, reportId, element);
        }
        else if (format.equals("date_time") ||
                format.equals("date") ||
                format.equals("time") ||
                format.equals("short_date")) {
            answer = new AnswerDate(context, reportId, element);
        }
        else if (format.equals("sku")) {
            answer = new AnswerSKU(context, reportId, element);
        }
        else if (format.equals("audio")) {
            answer = new AnswerAudio(context, reportId, element);
        }
        else if (format.equals("geo_tag")) {
            answer = new AnswerGeoTag(context, reportId, element);
        }
        else if (format.equals("hidden")) {
            // Hidden elements split by type: the checkbox, radio and select element types keep a
            // selection, and all others keep plain input.
            if (element.getType().equals("Element::Checkboxes") || element.getType().equals("Element::Radio") || element.getType().equals("Element::Select")) {
                answer = new AnswerSelect(context, reportId, element);
            } else {
                answer = new AnswerInput(context, reportId, element);
            }
        } else if (format.equals("hidden_audio")) {
            answer = new AnswerAudio(context, reportId, element);
        }
        else if (format.equals("table")) {
            answer = new AnswerTable(context, reportId, element);
        }

        // Only a recognized element is inserted; otherwise nothing is written and null is
        // returned.
        if (answer != null)
            answer.oneTimeSave();

        return answer;
    }

    public static Answer getAnswerFromElement(Context context, Element element, long reportId) {

        // An element that the scenario lacks (PdfCreator looks elements up by key) has no answer.
        if(element == null){
            return null;
        }

        Cursor cursor = context.getContentResolver().query(ProjectContentProvider.ANSWERS_CONTENT_URI,
                AnswersTable.ALL_COLUMNS, "element_id=? AND report_id=?",
                new String[] {element.getId(), String.valueOf(reportId)}, null);

        Answer answer = null;
        if (cursor.moveToFirst()) {
            // fromCursor must repeat the mapping of createAnswerForElement, or an answer reloaded
            // from the database would get a different class than it was created with.
            answer = fromCursor(context, cursor, element.getFormat(), element.getType());
        }

        // When several rows match, the first one is the answer returned.
        if (cursor.getCount() > 1) {
            new Throwable("Unexpected behavior. More than one answer for same element '" + element.getId() + "' and report " + reportId);
        }

        cursor.close();
        return answer;
    }

    private static Answer fromCursor(Context context, Cursor cursor, String format, String type) {
        if (type.equals("counter")) {
            return new AnswerInput(context, cursor);
        }
        else if (format.equals("image")) {
            return new AnswerPhoto(context, cursor);
        }
        else if (format.equals("string") ||
                format.equals("digits")) {
            return new AnswerInput(context, cursor);
        }
        else if (format.equals("select") ||
                format.equals("radio") ||
                format.equals("checkboxes")) {
            return new AnswerSelect(context, cursor);
        }
        else if (format.equals("barcode")) {
            return new AnswerBarcode(context, cursor);
        }
        else if (format.equals("date_time") ||
                format.equals("date") ||
                format.equals("time") ||
                format.equals("short_date")) {
            return new AnswerDate(context, cursor);
        }
        else if (format.equals("sku")) {
            return new AnswerSKU(context, cursor);
        }
        else if (format.equals("audio")) {
            return new AnswerAudio(context, cursor);
        }
        else if (format.equals("geo_tag")) {
            return new AnswerGeoTag(context, cursor);
        }
        else if (format.equals("hidden")) {
            if (type.equals("Element::Checkboxes") || type.equals("Element::Radio") || type.equals("Element::Select")) {
                return new AnswerSelect(context, cursor);
            } else {
                return new AnswerInput(context, cursor);
            }
        } else if (format.equals("hidden_audio")) {
            return new AnswerAudio(context, cursor);
        }
        else if (format.equals("table")) {
            return new AnswerTable(context, cursor);
        }

        // An unknown format yields null, matching the case where createAnswerForElement creates
        // nothing.
        return null;
    }

    private void oneTimeSave() {
        // Inserts the row through the base implementation and takes the new id from the returned uri
        Uri uri = super.saveToDB();
        // The text left after removing "answers/" must be just the number, or Long.valueOf throws
        // NumberFormatException.
        id = Long.valueOf(String.valueOf(uri).replace("answers/", ""));
    }

    @Override
    public Uri saveToDB() {
        Location location = SingleLocationService.getLastLocation(mContext);

        // No location is known before the first fix; the answer then keeps its last one.
        if (location != null) {
            setLat(location.getLatitude());
            setLon(location.getLongitude());
            setAccuracy(location.getAccuracy());
        }

        // Hidden elements keep the time of their first save
        if (!((element != null && (element instanceof ElementHidden ||
                element instanceof ElementSelectFlatHidden))
                && getTime() != 0)) {
            // A hidden element saved first with time 0 is stamped now, and later saves keep that
            // stamp; every other element gets a fresh time on each save.
            setTime(System.currentTimeMillis());
            timeWithZone = DateTimeUtil.getTimeWithZone();
        }

        try {
            // saveValue must run before getContentValues so that the row gets the subclass's
            // current state; a JSONException is only printed, and the update then writes the
            // previous value.
            saveValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is an update, not an insert, so the row must already exist, as
        // createAnswerForElement ensures; if no row has this id, nothing changes.
        mContext.getContentResolver().update(getDBContentUri(), getContentValues(), "_id=?", new String[] {String.valueOf(id)});

        DatabaseUtils.setReportUpdated(mContext, reportId);

        // The returned uri is built here from the content uri and id, not taken from the provider.
        return Uri.parse(getDBContentUri() + "/" + id);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("report_id", reportId);
        // element must be non-null here, or getId throws NullPointerException.
        values.put("element_id", element.getId());
        values.put("value", value);
        values.put("latitude", lat);
        values.put("longitude", lon);
        values.put("accuracy", accuracy);
        values.put("time", time);
        values.put("timezone", timeWithZone);

        return values;
    }

    @Override
    public Uri getDBContentUri() {
        return ProjectContentProvider.ANSWERS_CONTENT_URI;
    }

    @Override
    protected void fillWithJSON(JSONObject data) throws JSONException {

    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        reportId = cursor.getLong(cursor.getColumnIndexOrThrow("report_id"));
        value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
        lat = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
        lon = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
        accuracy = cursor.getDouble(cursor.getColumnIndexOrThrow("accuracy"));
        time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
        timeWithZone = cursor.getString(cursor.getColumnIndexOrThrow("timezone"));
    }

    public void setListener(ValueChangeListener listener) {
        this.listener = listener;
    }

    private ValueChangeListener listener;

    protected abstract void saveValue() throws JSONException;
    protected abstract void restoreValue() throws JSONException;

    public JSONObject serialize() throws JSONException {
        JSONObject ansData = new JSONObject();

        ansData.put("ltd", lat);
        ansData.put("lgt", lon);
        ansData.put("accuracy", accuracy);
        // time is in milliseconds and is sent in whole seconds; for example, 90500 becomes 90.
        ansData.put("perform_time", time / 1000);
        ansData.put("element_id", element.getId());
        ansData.put("prepared_at", timeWithZone);

        Object o = serializeValue();
        // A JSONArray from serializeValue is put as a nested array; any other object, such as a
        // string, is put as it is.
        if (o instanceof JSONArray)
            ansData.put("value", (JSONArray) o);
        else
            ansData.put("value", o);

        return ansData;
    }

    /**
     * Gives the object that serialize places under value, either a JSONArray or another
     * JSON-compatible object.
     */
    protected abstract Object serializeValue() throws JSONException;

    public abstract boolean isValid();

    public abstract boolean isEmpty();

    public abstract String getAnswerAsTextValue();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public interface ValueChangeListener {
        void onChange();
    }
}
