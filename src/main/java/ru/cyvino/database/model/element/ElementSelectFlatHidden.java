/*
 * Models a select element that is never shown and never required: it renders as a zero-size empty
 * layout. It carries options and a preselected value between JSON and the database. Options are
 * read, wrapped and written as in the visible flat select. The preselected value comes from JSON
 * "value" or the element_text column and is saved back to that column.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;

public class ElementSelectFlatHidden extends ElementSelect {

  /**
   * Same label, exclusive and key entries as the visible flat select; this class only stores and
   * reloads them.
   */
  public ArrayList<AdvancedOptions> advancedOptions;
  /**
   * Raw text from JSON "value" or the element_text column, kept as is and never parsed here.
   */
  public String preselectedValues;

  protected ElementSelectFlatHidden(Context context, JSONObject jsonObject, String questionnaireId, String stepId) throws JSONException {
    super(context, jsonObject, questionnaireId, stepId);
    // Runs after super, so the element ends up optional whatever the fill methods set; the cursor
    // constructor does the same.
    setRequired(false);
  }

  protected ElementSelectFlatHidden(Context context, Cursor c) {
    super(context, c);
    // The plain options list is wrapped when the column yielded none. advancedOptions has no
    // initializer, so a list set while super runs survives.
    if (advancedOptions == null || advancedOptions.isEmpty()) {  // простые опции переводятся в advancedOptions
      translateFromSimpleToAdvanced();
    }
    setRequired(false);
  }

  @Override
  public View getView(final Activity context, Answer ans) {
    // скрытый элемент: пустой контейнер нулевого размера
    LinearLayout emptyView = new LinearLayout(context);
    // Zero width and height, so the element takes no space in the step.
    emptyView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
    return emptyView;
  }

  @Override
  public ContentValues getContentValues() {
    ContentValues cv = super.getContentValues();
    if (advancedOptions != null) {
      cv.put("options", getOptionsAsString());
    }
    // Written on every save, as null when neither JSON nor the cursor supplied a value.
    cv.put("element_text" ,preselectedValues);
    return cv;
  }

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
    // A missing column throws outside the try, while bad JSON is only logged. The element_text
    // read below runs either way.
    String optionsStr = c.getString(c.getColumnIndexOrThrow("options"));
    if (MAStringUtils.isNotEmpty(optionsStr)) {
      try {
        JSONArray optionsArr = new JSONArray(optionsStr);
        parseOptions(optionsArr);
      } catch (Exception e) {
        MALogger.logException(e);
      }
    }
    preselectedValues = c.getString(c.getColumnIndexOrThrow("element_text"));
  }

  @Override
  protected void fillWithJSON(JSONObject json) throws JSONException {
    super.fillWithJSON(json);
    if (json.has("options")) {
      JSONArray opts = json.optJSONArray("options");
      parseOptions(opts);
    }
    // Only a present "value" overwrites the field, while a cursor load always does.
    if (json.has("value")) {
      preselectedValues = json.optString("value","");
    }
  }

  /**
   * заполняет advancedOptions из json-массива
   * @param opts массив элементов options
   */
  private void parseOptions(JSONArray opts) {
    if (opts == null) return;

    // An empty array keeps the current list; only a non-empty array replaces it.
    if (opts.length() > 0) {
      advancedOptions = new ArrayList<>();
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

  private void translateFromSimpleToAdvanced() {
    advancedOptions = new ArrayList<>();
    for (int i = 0; i < options.size(); i++) {
      AdvancedOptions opt = new AdvancedOptions();
      opt.label = options.get(i);
      advancedOptions.add(opt);
    }
  }
}
