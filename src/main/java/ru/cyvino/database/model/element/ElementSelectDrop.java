/*
 * Drop-down choice element whose options may form a tree of labelled entries with keys, ids, an
 * exclusive flag and nested children. The tree is parsed from an "options" JSON array in the
 * definition or the database column and written back as the same shape by serialize and
 * getContentValues via getOptionsAsArray. When loaded from a cursor without a tree, the flat
 * inherited options are turned into label-only entries. getView shows the last checked option and
 * opens SelectDropActivity to choose.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.activity.SelectDropActivity;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerSelect;
import ru.cyvino.project.TaskFlowActivity;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;

public class ElementSelectDrop extends ElementSelect {

    private View fillErrorBackground;
    public ArrayList<AdvancedOptions> advancedOptions;

	protected ElementSelectDrop(Context context, JSONObject json, String taskId, String flowId)
			throws JSONException {
		super(context, json, taskId, flowId);
	}

	protected ElementSelectDrop(Context context, Cursor cursor) {
		super(context, cursor);
		// Only entries with labels are created here, so any structured tree already parsed from
		// the cursor takes precedence.
		if (advancedOptions==null) translateFromSimpleToAdvanced();
	}

	@Override
	public View getView(final Activity activity, final Answer answer) {
		final LayoutInflater inflanter = activity.getLayoutInflater();
		final AnswerSelect answerSelect = (AnswerSelect) answer;

		ViewGroup wrapper = (ViewGroup) inflanter.inflate(R.layout.step_element_select_drop, null);
		TextView caption = (TextView) wrapper.findViewById(R.id.element_select_caption);
		
		caption.getCurrentTextColor();
		
		TextView requiredAsterisk = (TextView) wrapper.findViewById(R.id.required_asterisk);
		caption.setText(MAStringUtils.isEmpty(getPlaceholder()) ? activity.getString(R.string.default_select_drop) : getPlaceholder());
		
		TextView text = (TextView) wrapper.findViewById(R.id.selected_text);
		fillErrorBackground = text;
		if (answerSelect.checkedOptions != null && answerSelect.checkedOptions.size() > 0) {
			// The last entry of checkedOptions is the one shown; an empty or null list leaves the
			// text blank.
			text.setText(answerSelect.checkedOptions.get(answerSelect.checkedOptions.size() - 1));
		}

		text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TaskFlowActivity.notStopAudioRecording = true;
				Intent intent = new Intent(activity, SelectDropActivity.class);
				intent.putExtra("element_id", getId());
				intent.putExtra("report_id", answer.getReportId());
				// When getGoTo() is 1 the activity is started for a result with request code 5, so
				// the caller can react to the choice; otherwise no result comes back.
				if (getGoTo()==1) {
					activity.startActivityForResult(intent, 5);
				} else {
					activity.startActivity(intent);
				}
				
			}
		});

		drawRequired(fillErrorBackground, requiredAsterisk, answer, caption);
		
		return wrapper;

	}

	@Override
    protected void fillWithCursor(Cursor cursor) {
        super.fillWithCursor(cursor);
        String options = cursor.getString(cursor.getColumnIndexOrThrow("options"));
        // Parse failures are logged and leave advancedOptions unchanged, so the cursor constructor
        // may then fall back to the flat options.
        if (MAStringUtils.isNotEmpty(options)) { 
        	try {
                JSONArray optionsAsArray = new JSONArray(options);
                advancedOptions = parseOptions(optionsAsArray);
            } catch (Exception ex) {
                MALogger.logException(ex);
            }
        }
    }

	@Override
	protected void fillWithJSON(JSONObject json) throws JSONException {
		super.fillWithJSON(json);
		// optJSONArray yields null for a non-array value, which parseOptions turns into an empty
		// list.
		if (json.has("options"))
			advancedOptions = parseOptions(json.optJSONArray("options"));
	}
	
	@Override
	public JSONObject serialize(long report_id) throws JSONException {
	        JSONObject element = super.serialize(report_id);
	        // The "options" key is only written when a tree exists, keeping the output free of an
	        // empty key otherwise.
	        if (advancedOptions!=null)
	        	element.put("options", getOptionsAsArray(advancedOptions));
	        
	        return element;
	}
	
	@Override
	public ContentValues getContentValues() {
        if (advancedOptions!=null) {
    		ContentValues cv = super.getContentValues();
    		cv.put("options", getOptionsAsArray(advancedOptions).toString());
    		return cv;	
        }
		return super.getContentValues();
		
	}
	
	/**
	 * Recurses into children, nesting them under "options" only when the child list is non-empty;
	 * a JSONException is logged and the entries built so far are returned.
	 */
	public JSONArray getOptionsAsArray(ArrayList<AdvancedOptions> options) {
		JSONArray ret = new JSONArray();
		try {
			for (int i=0;i<options.size();i++) {
				JSONObject optionO = new JSONObject();
				optionO.put("label", options.get(i).label);
				optionO.put("is_exclusive", options.get(i).isExclusive);
				optionO.put("key", options.get(i).key);
				optionO.put("__uuid", options.get(i).id);
				
				if (options.get(i).children!=null && options.get(i).children.size()>0) {
					optionO.put("options", getOptionsAsArray(options.get(i).children));
				}
				
				ret.put(optionO);
			}
		} catch (JSONException ex) {
			MALogger.logException(ex);
		}
		return ret;
	}
	
	/**
	 * Mirror of getOptionsAsArray: missing strings become empty and a missing is_exclusive becomes
	 * false. Each entry is added before its children are attached, which is fine because the same
	 * object is shared. A null array yields an empty list.
	 */
	private ArrayList<AdvancedOptions> parseOptions(JSONArray advancedOptions) {
        ArrayList<AdvancedOptions> res = new ArrayList<AdvancedOptions>();

        if (advancedOptions != null) {
            
            for (int i = 0; i < advancedOptions.length(); i++) {
                JSONObject obj = advancedOptions.optJSONObject(i);
                AdvancedOptions option = new AdvancedOptions();
                option.label = obj.optString("label");
                option.isExclusive = obj.optBoolean("is_exclusive");
                option.key = obj.optString("key");
                option.id = obj.optString("__uuid");
                res.add(option);
                JSONArray opts = obj.optJSONArray("options");
                if (opts != null && opts.length() > 0) {
                    option.children = parseOptions(opts);
                }
            }            
        }
        return res;
    }
	
	/**
	 * Builds one entry per flat option with only its label set; key, id and the exclusive flag
	 * keep their default values.
	 */
	private void translateFromSimpleToAdvanced() {
	        advancedOptions = new ArrayList<AdvancedOptions>();
	        for (int i=0;i<options.size();i++) {
	            AdvancedOptions option = new AdvancedOptions();
	            option.label = options.get(i);
	            advancedOptions.add(option);
	        }
	}
}
