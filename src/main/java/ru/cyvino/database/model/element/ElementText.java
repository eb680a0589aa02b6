/*
 * Shows an HTML text element whose text comes from the JSON "title" field or the "element_text"
 * column and is written back through getContentValues. When the view is built, each
 * <answer>key</answer> tag is replaced with the text answer to the element with that key in the
 * current scenario's question steps. Newlines then become <br /> and the string is rendered
 * through Html.fromHtml with a link movement method that swallows touch errors.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import ru.cyvino.R;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.step.Step;
import ru.cyvino.database.model.step.StepQuestion;
import ru.cyvino.project.TaskFlowActivity;
import ru.cyvino.utils.MALogger;

public class ElementText extends Element {

	protected String text;

	protected ElementText(Context context, JSONObject json,
                          String localizationKey, String versionId) throws JSONException {
		super(context, json, localizationKey, versionId);
	}

	protected ElementText(Context context, Cursor cur) {
		super(context, cur);
	}

	@Override
	public View getView(Activity activity, Answer answer) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.step_element_text, null);
		TextView textView = (TextView) view.findViewById(R.id.text_view);
		String value = getText();

		// Replace every <answer>key</answer> tag with the text of the answer given for that element
		String answerString;
		// Jsoup is used only to find the answer tags. The replacement works on the raw string, so
		// a tag is substituted only when it is written exactly as <answer>key</answer>.
		Document document = Jsoup.parse(getText());
		Elements elements = document.select("answer");
		for (int i = 0; i < elements.size(); i++) {
			String answerKey = elements.get(i).text();

            // The labeled loop stops at the first element with a matching key; if there is none,
            // the tag is left in the string.
            search:
			for (Step currentStep : TaskFlowActivity.scenario.getSteps()) {
				if (!(currentStep instanceof StepQuestion)) {
					continue;
				}
				for (Element element1 : ((StepQuestion) currentStep).getElements()) {
					if (element1.getKey().equals(answerKey)) {
						// An answer record is fetched or created for the current report, and a
						// null text value becomes an empty string.
						answerString = Answer
								.getOrCreateAnswerForElement(activity,
										element1, TaskFlowActivity.reportId)
								.getAnswerAsTextValue();
						if (answerString == null) {
							answerString = "";
						}
						// String.replace substitutes every occurrence, so a key tagged twice is
						// fully handled on its first pass.
						value = value.replace("<answer>" + answerKey + "</answer>",
								answerString);
                        break search;
					}
				}
			}
		}

        final String newLine = "\n";
        final String newTagBr = "<br />";
        // Html.fromHtml treats raw newlines as whitespace, so they are turned into line breaks
        // first.
        value = value.replace(newLine, newTagBr);

        final Spanned html = Html.fromHtml(value);
		textView.setText(html);

		textView.setMovementMethod(new MovementCheck());
		return view;
	}

	@Override
	protected void fillWithJSON(JSONObject json) throws JSONException {
		super.fillWithJSON(json);
		text = json.getString("title");
	}

	@Override
	protected void fillWithCursor(Cursor cur) {
		super.fillWithCursor(cur);
		text = cur.getString(cur.getColumnIndexOrThrow("element_text"));
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues cv = super.getContentValues();
		cv.put("element_text", text);

		return cv;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * Any exception thrown while handling a touch on a link is logged, and the event is reported
	 * as consumed instead of propagating.
	 */
	private class MovementCheck extends LinkMovementMethod {
		
		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			try {
				return super.onTouchEvent(widget, buffer, event);
			}catch(Exception e) {
				MALogger.ef(e.getMessage());
				return true;
			}
		}
	}

}
