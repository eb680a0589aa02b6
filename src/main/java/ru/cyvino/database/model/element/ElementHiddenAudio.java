/*
 * Form element with no visible UI: getView returns a zero-size layout and keeps the passed answer
 * as an AnswerAudio so other code can reach it through getAnswer. Both fill paths mark it not
 * required.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerAudio;

public class ElementHiddenAudio extends Element {
    private AnswerAudio answerAudio;

    protected ElementHiddenAudio(Context context, JSONObject json, String formCreateDate, String clientLocalDbUpdateDate)
            throws JSONException {
        super(context, json, formCreateDate, clientLocalDbUpdateDate);
    }

    protected ElementHiddenAudio(Context context, Cursor cursor){
        super(context, cursor);
    }

    @Override
    public View getView(Activity context, Answer answer) {
        // The cast fails for non-audio answers, and getAnswer returns null until getView has run.
        answerAudio = (AnswerAudio) answer;
        LinearLayout view = new LinearLayout(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        return view;
    }

    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        super.fillWithJSON(json);
        // Set after the base fill, so whatever that read for required is overridden.
        setRequired(false);
    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        super.fillWithCursor(cursor);
        setRequired(false);
    }

    public AnswerAudio getAnswer(){
        return answerAudio;
    }
}
