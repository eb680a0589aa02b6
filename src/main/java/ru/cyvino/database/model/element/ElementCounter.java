/*
 * Shows a counter element whose value is kept as text in an AnswerInput. getView builds a title
 * from the min and max bounds, loads the stored count, and wires minus and plus buttons that write
 * each new count back to the answer. The drawRequired override adds error colouring to the count
 * itself, so countText must be assigned before any drawRequired call.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerInput;
import ru.cyvino.project.TaskFlowManager;
import ru.cyvino.utils.MAStringUtils;

public class ElementCounter extends Element {

    /**
     * Shared by the button handlers of the most recently built view; getView sets it from the
     * answer.
     */
    int currentCount;
    TextView countText;

    protected ElementCounter(Context context, JSONObject elm, String reportId, String serial) throws JSONException {
        super(context, elm, reportId, serial);
    }

    protected ElementCounter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public View getView(Activity context, final Answer answer) {
        final AnswerInput ans = (AnswerInput)answer;
        LayoutInflater inflanter = context.getLayoutInflater();
        View wrapper = inflanter.inflate(R.layout.element_counter, null);
        final TextView title = (TextView) wrapper.findViewById(R.id.media_text);

        String s = context.getResources().getString(R.string.input_digit);
        // A bound of 0 is left out of the title; min 1 and max 10 append the from text with 1 and
        // the to text with 10.
        if(this.min > 0)
            s = s + " "+context.getResources().getString(R.string.input_digit_from) + " " + this.min;
        if(this.max > 0)
            s = s + " "+context.getResources().getString(R.string.input_digit_to) + " " + this.max;

        title.setText(s);
        countText = (TextView) wrapper.findViewById(R.id.count);
        if(!MAStringUtils.isEmpty(answer.getValue())) {
            try {
                currentCount = Integer.parseInt(ans.getText());
            } catch (Exception e){}
        }else{
            // An empty answer starts at 0, and the answer is given the text 0 at once.
            currentCount = 0;
            ans.setText("0");
        }
        countText.setText(currentCount+"");

        final View fillErrorBackground = wrapper.findViewById(R.id.input_error_background);
        final TextView requiredAsterisk = (TextView) wrapper.findViewById(R.id.required_asterisk);

        View minus = wrapper.findViewById(R.id.minus);
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count never goes below zero, while plus has no upper limit here.
                if(currentCount>0){
                    currentCount--;
                    String s = currentCount+"";
                    countText.setText(s);
                    ans.setText(s);
                    drawRequired(fillErrorBackground, requiredAsterisk, answer, title);
                }
            }
        });
        View plus = wrapper.findViewById(R.id.plus);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentCount++;
                String s = currentCount+"";
                countText.setText(s);
                ans.setText(s);
                drawRequired(fillErrorBackground, requiredAsterisk, answer, title);
            }
        });

        drawRequired(fillErrorBackground, requiredAsterisk, answer, title);

        return wrapper;
    }

    @Override
    protected void drawRequired(View view, TextView asterisk, Answer answer, TextView titleView) {
        super.drawRequired(view, asterisk, answer, titleView);
        // The count gets the pink error background only when the element is required, the report's
        // task flow has its showError flag on and the answer is not valid; in every other case it
        // is white.
        boolean showError = TaskFlowManager.getByReportId(mContext, answer.getReportId()).getShowError();
        if (isRequired() && showError && !answer.isValid()) {
            countText.setBackgroundColor(mContext.getResources().getColor(R.color.pink_error));
        } else {
            countText.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
        }
    }
}
