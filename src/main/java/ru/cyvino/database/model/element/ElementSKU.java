/*
 * Shows a form element for entering a product code, either typed with autocomplete suggestions or
 * requested through a barcode scan. getView stores the inflater and answer, builds the layout in
 * initUI (whose setUpSKU loads suggestions for this element's key and the report's task), then
 * displayCode fills in the saved code. Choosing a suggestion or pressing Done runs commitToAnswer,
 * which copies the text into the AnswerSKU, redraws the required markers and asks the listener for
 * a full redraw. The multiple_values string is read from JSON or a cursor and written back through
 * getContentValues.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.adapters.SKUAdapter;
import ru.cyvino.barcode.BarcodeZActivity;
import ru.cyvino.database.model.Report;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerSKU;
import ru.cyvino.models.SKU;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.widget.AutoCompleteTextViewWithNoThreshold;

/**
 * Бирка элемент
 */
public class ElementSKU extends Element {

    private ImageButton btnScan;

    private View fillErrorBackground;
    private TextView mediaText;
    private TextView requiredAsterisk;
    private ViewGroup wrapper;
    /**
     * Answer being edited; set in getView before initUI, because setUpSKU reads its report id to
     * find the task.
     */
    private AnswerSKU answerSKU;
    private LayoutInflater inflanter;
    
    private SKUAdapter adapter;
    private AutoCompleteTextViewWithNoThreshold codeEditText;
    /**
     * Raw ';'-separated string from the multiple_values field or column, split on demand by
     * getVisibleSKUKeys.
     */
    private String multipleValues;

    
	protected ElementSKU(Context context, JSONObject json, String taskId, String flowId)
			throws JSONException {
		super(context, json, taskId, flowId);
	}

	protected ElementSKU(Context context, Cursor cursor) {
		super(context, cursor);
	}

	@Override
	public View getView(Activity activity, final Answer answer) {
	    // The inflater and answer must be stored before initUI, which inflates with the inflater
	    // and, through setUpSKU, reads the answer.
	    inflanter = activity.getLayoutInflater();
	    answerSKU = (AnswerSKU) answer;

	    initUI();
	    displayCode();

	    return wrapper;
	}

	@Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        super.fillWithJSON(json);
        // getString throws JSONException when the key is absent, so the JSON must carry
        // multiple_values.
        multipleValues = json.getString("multiple_values");
    }

	@Override
    protected void fillWithCursor(Cursor cursor) {
        super.fillWithCursor(cursor);
        // getColumnIndexOrThrow throws when the column is missing, so any cursor passed in must
        // include multiple_values.
        multipleValues = cursor.getString(
        		cursor.getColumnIndexOrThrow("multiple_values"));
        
    }

	@Override
	public ContentValues getContentValues() {
		ContentValues cv = super.getContentValues();
		// Stores the same column that fillWithCursor reads, so a saved element reloads with its
		// value.
		cv.put("multiple_values", multipleValues);
		return cv;
	}
	
	private void initUI() {
        wrapper = (ViewGroup) inflanter.inflate(R.layout.sku_element_media, null);
        fillErrorBackground = wrapper.findViewById(R.id.sku_error_background);
        mediaText = (TextView) wrapper.findViewById(R.id.media_text);
        codeEditText = (AutoCompleteTextViewWithNoThreshold) wrapper
                .findViewById(R.id.skuEditText);
        requiredAsterisk = (TextView) wrapper.findViewById(R.id.required_asterisk);

        btnScan = (ImageButton) wrapper.findViewById(R.id.barCodeScanerBtn);
        btnScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, BarcodeZActivity.class);
                // The scan intent is not started here but handed to the listener with task code 2,
                // so nothing happens when no listener is set.
                if (listener != null)
                    listener.performTask(2, intent, ElementSKU.this);
            }
        });

        // Прячем кнопку сканирования, если у камеры нет автофокуса
        if (!mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            btnScan.setVisibility(View.GONE);
        }

        String placeholder = getPlaceholder();

        // A blank placeholder falls back to the default barcode caption string.
        mediaText.setText(MAStringUtils.isBlank(placeholder) ? mContext
                .getString(R.string.barcode_element_button) : placeholder);
        setUpSKU();
    }

	private void setUpSKU() {

        codeEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                codeEditText.dismissDropDown();
                // Task code 4 is sent to the listener before the chosen text is committed.
                listener.performTask(4, null, ElementSKU.this);
                commitToAnswer();

            }

        });

        codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    codeEditText.dismissDropDown();
                    commitToAnswer();
                }

                // Returning false leaves the action unconsumed, so the default IME handling still
                // runs after the commit.
                return false;
            }

        });
        
        codeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Shows the full suggestion list as soon as the empty field gains focus, without
                // waiting for typed characters.
                if (hasFocus && MAStringUtils.isEmpty(codeEditText.getText())) {
                    codeEditText.showDropDown();
                }
            }
        });

        // Suggestions are filtered by this element's key and by the task of the report that owns
        // the answer.
        List<Map<String, String>> skus = SKU.loadSKUs(this.mContext, this.getKey(),
                Report.loadById(mContext, answerSKU.getReportId()).getTaskId());

        List<String> options = new ArrayList<String>();

        // Collects distinct "id" values in first-seen order; for ids [A, B, A] the options list
        // becomes [A, B].
        for (Map<String, String> sku : skus) {
            String itemValue = sku.get("id");
            if (!options.contains(itemValue)) {
                options.add(itemValue);
            }
        }

        // The adapter receives a copy of this element freshly loaded from the database by id, not
        // this instance.
        adapter = new SKUAdapter(this.mContext, skus,
                (ElementSKU) Element.loadById(this.mContext, this.getId()), options);

        codeEditText.setAdapter(adapter);
    }

	private void displayCode() {
        // Ставим сам код
        codeEditText.setText(answerSKU.getCode());
        ElementSKU.this.drawRequired(fillErrorBackground, requiredAsterisk, answerSKU, mediaText);
    }

    private void commitToAnswer() {
        // проставляем код
        answerSKU.setCode(codeEditText.getText().toString());
        ElementSKU.this.drawRequired(fillErrorBackground, requiredAsterisk, answerSKU, mediaText);
        // Task code 3 asks the listener to redraw; handleResult triggers the same redraw from
        // outside.
        redrawAll();
    }

    public void handleResult() {
        redrawAll();
    }

    private void redrawAll() {
        listener.performTask(3, null, this);
    }

	public List<String> getVisibleSKUKeys() {
        // Wrapped in a new ArrayList so callers may modify it; "a;b" gives [a, b], and trailing
        // empty segments are dropped by split.
        return new ArrayList<String>(Arrays.asList(this.multipleValues
                .split(";")));
    }

}
