/*
 * Base model for one form element of a step. It builds an element from a server JSON row or a
 * database cursor, writes it back as ContentValues or JSON, and draws the shared required marker.
 * The static fromJSON and fromCursor factories pick the concrete subclass from the type and format
 * strings, testing them in the same order. loadById and loadByKeyAndStepId query the elements
 * content provider and pass the first matching row to fromCursor. Subclasses build their views in
 * getView and report user actions through an ElementListener, using the task codes declared here.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.DBObject;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.table.ElementsTable;
import ru.cyvino.project.TaskFlowManager;

public abstract class Element extends DBObject{
	
	/* Elements Format */
	public static final String ELEMENT_PICTURE = "picture", 
			ELEMENT_TEXT = "text", 
			ELEMENT_IMAGE = "image", 
			ELEMENT_STRING = "string",
			ELEMENT_TIME = "time",
			ELEMENT_DATE = "date", 
			ELEMENT_SHORT_DATE = "short_date", 
			ELEMENT_DATE_TIME = "date_time", 
			ELEMENT_DIGITS = "digits", 
			ELEMENT_SELECT = "select", 
			ELEMENT_CAPTION = "caption", 
			ELEMENT_GEO_TAG = "geo_tag", 
			ELEMENT_AUDIO = "audio", 
			ELEMENT_SKU = "sku", 
			ELEMENT_BARCODE = "barcode",
			ELEMENT_COUNTER = "counter",
			ELEMENT_HIDDEN = "hidden",
			ELEMENT_MEDIA = "media_file",
			ELEMENT_TABLE = "table",
			ELEMENT_AUDIO_HIDDEN = "hidden_audio",
			ELEMENT_RADIO = "radio",
			ELEMENT_CHECKBOX = "checkboxes";
	
	private static String ELEMENT = "element";
	
	/** Element unique id - should be present **/
	private String id;

	/** Element related step id - should be present **/
	private String stepId;
	
	/** Related trouble id **/
	private String troubleId;
	
	/** Is this element a part of trouble step? **/
	private boolean isTrouble;
	
	/** Element key - should be present **/
	private String key;

	/** Element format - should be present **/
	private String format;

	/** Element description **/
	private String label;
	
	/** Text, hinting user what to type in input field **/
	private String placeholder;
	
	/** Multiple values setting **/
	protected String multipleValues;

	/** If user cannot skip this item **/
	private boolean required;
	
	/** Goto target of this element **/
	private int goTo;

	/** Where this element should be painted **/
	private int position;

	/** Element type - should be present **/
	private String type;
	
	/**
	 * Set through setElementListener; subclasses pass one of the ElementListener task codes to
	 * performTask on it.
	 */
	protected ElementListener listener;
	
	protected String humanName;
	
	/**
	 * Parsed from JSON with a default of 0; for the checkboxes format a min above 0 forces
	 * required to true.
	 */
	protected int min;
	protected int max;
	
	/** Whether this element is drawn **/
	public boolean isDrawn = true;
	
	/**
	 * Children should call his method to put elements into necessary views
	 * @return View with elements content
	 */
	abstract public View getView(Activity activity, Answer answer);

	/**
	 * troubleId is assigned after super returns, so it overrides any value set during that call.
	 * The stepId argument is not stored here; the step id field comes from the row's step_id key
	 * in fillWithJSON.
	 */
	protected Element(Context context, JSONObject jsonRow, String stepId, String troubleId) throws JSONException {
		super(context, jsonRow);
		this.troubleId = troubleId;
	}
	
	protected Element (Context context, Cursor cursor) {
		super(context, cursor);
	}
	
	/**
	 * 
	 * @param context
	 * @param elementJSON
	 * @param stepId
	 * @param troubleId
	 * @return new instance of element with fetched content, or null for an unknown format
	 * @throws JSONException
	 */
	public static Element fromJSON(Context context, JSONObject elementJSON, String stepId, String troubleId) throws JSONException {

		// getString throws JSONException when format is absent, while a missing type falls back to
		// "".
		String format = elementJSON.getString("format");
		String type = elementJSON.optString("type", "");
		
		Element element = null;
		
		// type is tested before format, so a row with type counter and format digits becomes an
		// ElementCounter rather than an ElementInput.
		if (type.equals(ELEMENT_COUNTER))
			element = new ElementCounter(context, elementJSON, stepId, troubleId);
		else if (format.equals(ELEMENT_CAPTION))
			element = new ElementCaption(context, elementJSON, stepId, troubleId);
		else if (format.equals(ELEMENT_TEXT))
			element = new ElementText(context, elementJSON, stepId, troubleId);
		else if (format.equals(ELEMENT_PICTURE))
			element = new ElementPicture(context, elementJSON, stepId, troubleId);
		else if (format.equals(ELEMENT_IMAGE))
			element = new ElementPhoto(context, elementJSON, stepId, troubleId);
		else if (format.equals(ELEMENT_STRING) || format.equals(ELEMENT_DIGITS))
			element = new ElementInput(context, elementJSON, stepId, troubleId);
		else if (format.equals(ELEMENT_SELECT))
			element = new ElementSelectDrop(context, elementJSON, stepId, troubleId);
		else if (format.equals(ELEMENT_RADIO) || format.equals(ELEMENT_CHECKBOX))
			element = new ElementSelectFlat(context, elementJSON, stepId, troubleId);
		else if (format.equals(ELEMENT_BARCODE))
			element = new ElementBarcode(context, elementJSON, stepId, troubleId);
		else if (format.equals(ELEMENT_DATE_TIME) || format.equals(ELEMENT_DATE) || format.equals(ELEMENT_TIME) || format.equals(ELEMENT_SHORT_DATE))
			element = new ElementDate(context, elementJSON, stepId, troubleId);
		else if (format.equals(ELEMENT_GEO_TAG))
			element = new ElementGeoTag(context, elementJSON, stepId, troubleId);
		else if (format.equals(ELEMENT_SKU))
			element = new ElementSKU(context, elementJSON, stepId, troubleId);
		else if (format.equals(ELEMENT_AUDIO))
			element = new ElementAudio(context, elementJSON, stepId, troubleId);
		else if (format.equals(ELEMENT_IMAGE))
			element = new ElementPhoto(context, elementJSON, stepId, troubleId);
		else if (format.equals(ELEMENT_HIDDEN)) {
			// A hidden format is split by type: Checkboxes, Radio and Select types become
			// ElementSelectFlatHidden, and any other type becomes ElementHidden.
			if (type.equals("Element::Checkboxes") || type.equals("Element::Radio"))
				element = new ElementSelectFlatHidden(context, elementJSON, stepId, troubleId);
			else if (type.equals("Element::Select")) {
				element = new ElementSelectFlatHidden(context, elementJSON, stepId, troubleId);
			} else
				element = new ElementHidden(context, elementJSON, stepId, troubleId);
		} else if (format.equals(ELEMENT_AUDIO_HIDDEN))
			element = new ElementHiddenAudio(context, elementJSON, stepId, troubleId);
		else if (format.equals(ELEMENT_TABLE))
			element = new ElementTable(context, elementJSON, stepId, troubleId);
		// Stays null when no branch matches the format, so callers must handle a null element.
		return element;
	}
	
	public static Element fromCursor(Context context, Cursor cursor) {
		String format = cursor.getString(cursor.getColumnIndexOrThrow("format"));
		// type must not be null here, because equals is called on it directly.
		String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
		
		Element element = null;
		
		if (type.equals(ELEMENT_COUNTER))
			element = new ElementCounter(context, cursor);
		else if (format.equals(ELEMENT_CAPTION))
			element = new ElementCaption(context, cursor);
		else if (format.equals(ELEMENT_TEXT))
			element = new ElementText(context, cursor);
		else if (format.equals(ELEMENT_PICTURE))
			element = new ElementPicture(context, cursor);
		else if (format.equals(ELEMENT_IMAGE))
			element = new ElementPhoto(context, cursor);
		else if (format.equals(ELEMENT_STRING) || format.equals(ELEMENT_DIGITS))
			element = new ElementInput(context, cursor);
		else if (format.equals(ELEMENT_SELECT))
			element = new ElementSelectDrop(context, cursor);
		else if (format.equals(ELEMENT_RADIO) || format.equals(ELEMENT_CHECKBOX))
			element = new ElementSelectFlat(context, cursor);
		else if (format.equals(ELEMENT_BARCODE))
			element = new ElementBarcode(context, cursor);
		else if (format.equals(ELEMENT_DATE_TIME) || format.equals(ELEMENT_DATE) || format.equals(ELEMENT_TIME) || format.equals(ELEMENT_SHORT_DATE))
			element = new ElementDate(context, cursor);
		else if (format.equals(ELEMENT_GEO_TAG))
			element = new ElementGeoTag(context, cursor);
		else if (format.equals(ELEMENT_SKU))
			element = new ElementSKU(context, cursor);
		else if (format.equals(ELEMENT_AUDIO))
			element = new ElementAudio(context, cursor);
		else if (format.equals(ELEMENT_IMAGE))
			element = new ElementPhoto(context, cursor);
		else if (format.equals(ELEMENT_HIDDEN)) {
			if (type.equals("Element::Checkboxes") || type.equals("Element::Radio"))
				element = new ElementSelectFlatHidden(context, cursor);
			else if (type.equals("Element::Select")) {
				element = new ElementSelectFlatHidden(context, cursor);
			} else
				element = new ElementHidden(context, cursor);
		} else if (format.equals(ELEMENT_AUDIO_HIDDEN))
			element = new ElementHiddenAudio(context, cursor);
		else if (format.equals(ELEMENT_TABLE))
			element = new ElementTable(context, cursor);
		
		return element;
	}
	
	public static Element loadById(Context context, String id) {
		
		Element element = null;
		
		// Returns the element for the first row whose _id matches, or null when no row matches;
		// the cursor is closed on both paths.
		Cursor cursor = context.getContentResolver().query(
				ProjectContentProvider.ELEMENTS_CONTENT_URI, 
				ElementsTable.ALL_COLUMNS, 
				"_id=?", 
				new String[]{id}, 
				null);
		
		if (cursor.moveToFirst()) {
			element = Element.fromCursor(context, cursor);
		}
		cursor.close();
		
		return element;
	}
	
	public static Element loadByKeyAndStepId(Context context, String key, String stepId) {
		
		Element element = null;
		
		// Filters on both key and step_id, so the same key can exist in different steps; only the
		// first matching row is used.
		Cursor cursor = context.getContentResolver().query(
				ProjectContentProvider.ELEMENTS_CONTENT_URI, 
				ElementsTable.ALL_COLUMNS, 
				"key=? AND  step_id=?", 
				new String[]{key, stepId}, 
				null);
		
		if (cursor.moveToFirst()) {
			element = Element.fromCursor(context, cursor);
		}
		cursor.close();
		
		return element;
	}

	public static String formatTime(long utc_millis) {

		// A new formatter per call keeps calls independent, since SimpleDateFormat holds mutable
		// state. It formats in the default time zone with a numeric offset.
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

		// A value of exactly 0 is treated as unset and gives "n/a" instead of a date.
		return (utc_millis == 0L) ? "n/a" : dt.format(utc_millis);
	}
	
	

	/**
	 * 
	 * @return Object containing this element data
	 */
	@Override
	public ContentValues getContentValues() {
		// Column names match the ones fillWithCursor reads, so a stored row can be turned back
		// into an element by fromCursor. isTrouble is not written, so it reads back as false.
		ContentValues values = new ContentValues();
		values.put("_id", getId());
		values.put("step_id", getStepId());
		values.put("trouble_id", getTroubleId());
		values.put("format", getFormat());
		values.put("key", getKey());
		values.put("type", getType());
		values.put("position", getPosition());
		// SQLite stores this boolean as 1 or 0, which fillWithCursor turns back into a boolean
		// with > 0.
		values.put("required", isRequired());
		values.put("label", getLabel());
		values.put("placeholder", getPlaceholder());
		values.put("multiple_values", getMultipleValues());
		values.put("human_name", humanName);
		values.put("min", min);
		values.put("max", max);
		values.put("goto", goTo);
		
		return values;
	}
	
	@Override
	public Uri getDBContentUri() {
		return ProjectContentProvider.ELEMENTS_CONTENT_URI;
	}
	
	@Override
	protected void fillWithJSON(JSONObject jsonRow) throws JSONException {
		// Keys are trimmed so that lookups such as loadByKeyAndStepId are not thrown off by stray
		// whitespace from the server.
		this.key = jsonRow.getString("key");
		if (key != null) key = key.trim();
				
		this.id = jsonRow.getString("id");
		this.stepId = jsonRow.getString("step_id");
		this.type = jsonRow.getString("type");
		this.format = jsonRow.getString("format");
		// Only the string "true" counts. optString turns a JSON true into "true", but a value of 1
		// becomes "1" and leaves the element optional.
		String strRequired = jsonRow.optString("required", "false");
		this.required = "true".equals(strRequired);
		this.position = jsonRow.getInt("position");
		this.label = jsonRow.optString("label", "");
		this.placeholder = jsonRow.optString("placeholder", "");
		this.multipleValues = jsonRow.optString("multiple_values", "");	
		humanName = jsonRow.optString("human_name", "");
		this.min = jsonRow.optInt("min", 0);
		// For checkboxes, a min above 0 forces required. For example min 2 with "required": false
		// still yields required true.
		if (format.equals("checkboxes") && min > 0)
			required = true;
		
		this.max = jsonRow.optInt("max", 0);
		if (format.equals("checkboxes") && min > 0)
			required = true;
		
		// A missing goto defaults to 0.
		this.goTo = jsonRow.optInt("goto", 0);
	}
	
	/**
	 * Writes the element's metadata plus its answer for the given report. label, trouble id, min,
	 * max and goto are not included.
	 */
	public JSONObject serialize(long reportId) throws JSONException {

		JSONObject object = new JSONObject();
		
		object.put("id", id);
		object.put("type", type);
		object.put("position", position);
		object.put("step_id", stepId);
		object.put("multiple_values", multipleValues);
		object.put("key", key);
		object.put("required", required);
		object.put("format", this.format);
		object.put("placeholder", this.placeholder);
		object.put("human_name", humanName);
		
		Answer answer = Answer.getOrCreateAnswerForElement(mContext, this, reportId);
		// The answer is attached only when it exists and isEmpty is false. Because
		// AnswerTable.isEmpty always returns false, a table element gets an answer whenever one is
		// returned.
		if (answer != null && !answer.isEmpty())
			object.put("answer", answer.serialize());

		return object;
	}

	@Override
	protected void fillWithCursor(Cursor cursor) {
		// getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the
		// cursor must project every column read below, as ElementsTable.ALL_COLUMNS does in the
		// load methods.
		this.id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
		this.stepId = cursor.getString(cursor.getColumnIndexOrThrow("step_id"));
		this.key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
		this.format = cursor.getString(cursor.getColumnIndexOrThrow("format"));
		this.troubleId = cursor.getString(cursor.getColumnIndexOrThrow("trouble_id"));
		this.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
		this.position = cursor.getInt(cursor.getColumnIndexOrThrow("position"));
		this.required = cursor.getInt(cursor.getColumnIndexOrThrow("required")) > 0;
		this.label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
		this.placeholder = cursor.getString(cursor.getColumnIndexOrThrow("placeholder"));
		this.multipleValues = cursor.getString(cursor.getColumnIndexOrThrow("multiple_values"));
		this.humanName = cursor.getString(cursor.getColumnIndexOrThrow("human_name"));
		this.min = cursor.getInt(cursor.getColumnIndexOrThrow("min"));
		this.max = cursor.getInt(cursor.getColumnIndexOrThrow("max"));
		this.goTo = cursor.getInt(cursor.getColumnIndexOrThrow("goto"));
	}
	
	/**
	 * Does nothing when tvRequired or answer is null. For a required element, the error colours
	 * appear only once the report's flow manager has showError set and the answer is invalid;
	 * otherwise the normal selector and grey colours are restored. For an optional element the
	 * marker is hidden.
	 */
	protected void drawRequired(View view, TextView tvRequired, Answer answer, TextView tvLabel) {
		if (tvRequired != null && answer != null) {
			// The flow manager is fetched by the answer's report id on every call, so the error
			// state reflects the current report.
			boolean showError = TaskFlowManager.getByReportId(mContext, answer.getReportId()).getShowError();
			if (isRequired()) {
				tvRequired.setVisibility(View.VISIBLE);
				if (showError && !answer.isValid()) {
					tvRequired.setTextColor(mContext.getResources().getColor(R.color.red_main_color));
					view.setBackgroundColor(mContext.getResources().getColor(R.color.pink_error));
					if (tvLabel != null)
						tvLabel.setTextColor(mContext.getResources().getColor(R.color.red_main_color));
						
				} else {
					// Resets the background because a view that was shown in error and is now
					// valid would otherwise keep its pink colour.
					view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.main_selector));
					tvRequired.setTextColor(mContext.getResources().getColor(R.color.gray_middle_light_color));
					if (tvLabel != null)
						tvLabel.setTextColor(mContext.getResources().getColor(R.color.gray_middle_color));
				}	
			} else {
				if (tvLabel != null)
					tvLabel.setTextColor(mContext.getResources().getColor(R.color.gray_middle_color));
				tvRequired.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Finds the scenario of this element's step through the steps content provider. Returns null
	 * when no step row has the element's step id.
	 */
	protected String getScenarioId() {
		
		String scenarioId = null;
		String stepId = getStepId();
		Cursor cur = mContext.getContentResolver().query(
				ProjectContentProvider.STEPS_CONTENT_URI, 
				new String[]{"scenario_id"}, 
				"_id=?", 
				new String[]{stepId}, 
				null);
		
		if (cur.moveToFirst()) {
			scenarioId = cur.getString(cur.getColumnIndexOrThrow("scenario_id"));
		}
		cur.close();
		
		return scenarioId;
	}
	
	public void setElementListener(ElementListener listener) {
		this.listener = listener;
	}
	
	//*************************************//
	// 
	// LISTENER API
	//
	//*************************************//
	
	public interface ElementListener {
		/**
		 * Task codes passed as the first argument of performTask; each constant has a distinct
		 * value from 1 to 10.
		 */
		public static final int 
			LAUNCH_GALLERY = 1, 
			LAUNCH_BAR_CODE = 2, 
			REDRAW = 3,
			HIDE_KEYBOARD = 4,
			LAUNCH_AUDIO_SERVICE = 5,
			STOP_AUDIO_SERVICE = 6,
			NEXT_STEP = 7,
			FORBID_MOVING = 8,
			ALLOW_MOVING = 9,
			LAUNCH_CAMERA = 10;
		/**
		 * data carries whatever the task needs and may depend on the task code; element identifies
		 * the sender.
		 */
		public void performTask(int task, Object data, Element element);
	}
	
	// getters and setters
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStepId() {
		return stepId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}

	public String getTroubleId() {
		return troubleId;
	}

	public void setTroubleId(String troubleId) {
		this.troubleId = troubleId;
	}

	public boolean isTrouble() {
		return isTrouble;
	}

	public void setTrouble(boolean isTrouble) {
		this.isTrouble = isTrouble;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Can be true even when the JSON did not say so, because of the checkboxes min rule in
	 * fillWithJSON.
	 */
	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getPlaceholder() {
		return placeholder;
	}
	
	public String getHumanName() {
		return humanName;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMultipleValues() {
		return multipleValues;
	}

	public int getMin() {
		return min;
	}
	
	public int getMax() {
		return max;
	}
	
	public int getGoTo() {
		return goTo;
	}

	public ElementListener getListener() {
		return listener;
	}
	
	public void setMultipleValues(String multipleValues) {
		this.multipleValues = multipleValues;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality depends on the id alone, so the same element loaded from JSON and from a cursor
		// compares equal.
		if (o instanceof Element)
			return ((Element)o).getId().equals(id);
		return false;
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals because both use only the id; a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}
}
