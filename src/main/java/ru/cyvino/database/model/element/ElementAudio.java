/*
 * Builds and refreshes the audio-recording element of a form step: getView binds an AnswerAudio,
 * creates an AudioElementHelper for playback and inflates the layout, then initUI wires the record
 * button and redrawAudioList fills one row per saved record. Starting and stopping a recording
 * goes out through listener.performTask. The host calls reloadAnswer to re-read the answer and
 * setSeconds to drive the timer of the running row. redrawAudioList is the one rebuild path; each
 * redraw hands the answer to the helper again and ends in setText, which writes the count hint and
 * the required marking.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerAudio;
import ru.cyvino.models.AudioFile;
import ru.cyvino.utils.AudioElementHelper;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.ServiceManager;

public class ElementAudio extends ElementMedia {

    private View btnRecord;
    private LayoutInflater inflater;
    /**
     * timerText is only set once a running-recording row has been added; until then setSeconds
     * does nothing.
     */
    private TextView mediaText, amountText, timerText, requiredAsterisk;
    private AudioElementHelper helper;
    private LinearLayout audioContainer;
    private AnswerAudio answerAudio;
    private View fillErrorBackground;
    private ViewGroup wrapper;
    /**
     * Taken from the answer in getView so that reloadAnswer can later fetch the answer for the
     * same report.
     */
    private long reportId;

    public ElementAudio(Context context, JSONObject elm, String reportId, String serial) throws JSONException {
        super(context, elm, reportId, serial);
    }

    public ElementAudio(Context context, Cursor cursor) {
        super(context, cursor);
    }

    /**
     * Formats a count of seconds as mm:ss below one hour and as hh:mm:ss from one hour on, each
     * part padded to two digits; for example 75 gives 01:15 and 3725 gives 01:02:05.
     */
    private String secondsToString(int pTime) {
        String result;

        if (pTime < 3600) {
            result = String.format("%s:%s",
                    timeUnitToString(pTime / 60),
                    timeUnitToString(pTime % 60));
        } else {
            result = String.format("%s:%s:%s",
                    timeUnitToString(pTime / 3600),
                    timeUnitToString((pTime / 60) % 60),
                    timeUnitToString(pTime % 60));
        }
        return result;
    }

    private String timeUnitToString(int pTime) {

        // Pads single digits with a leading zero, so 7 becomes 07 while 12 stays 12.
        return pTime < 10 ? (("0") + pTime) : String.valueOf(pTime);
    }

    @Override
    public View getView(Activity context, Answer answer) {
        answerAudio = (AnswerAudio) answer;
        reportId = answer.getReportId();
        // A fresh helper per call replaces the field, so later redraws and clicks use the helper
        // of the newest view.
        helper = new AudioElementHelper(context);
        helper.setAnswers(answerAudio);
        inflater = context.getLayoutInflater();
        wrapper = (ViewGroup) inflater.inflate(R.layout.audio_element_media, null);
        // Each view has its own helper; it is released when the view leaves the window with its
        // page, so its playback and progress timer end there.
        final AudioElementHelper viewHelper = helper;
        wrapper.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                viewHelper.release();
            }
        });
        // initUI needs the wrapper inflated above, and redrawAudioList needs the container and
        // text views that initUI looks up.
        initUI();
        redrawAudioList();

        return wrapper;
    }

    private void initUI() {
        requiredAsterisk = (TextView) wrapper.findViewById(R.id.required_asterisk);
        mediaText = (TextView) wrapper.findViewById(R.id.media_text);
        amountText = (TextView) wrapper.findViewById(R.id.amount_text);

        audioContainer = (LinearLayout) wrapper.findViewById(R.id.mediaAudioContainer);
        btnRecord = wrapper.findViewById(R.id.recordAudioBtn);
        // The record button doubles as the area that drawRequired marks when the element is not
        // filled.
        fillErrorBackground = btnRecord;
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewRecord();
                // Rebuilding here checks the audio service again, so the running row appears if
                // the service is already up.
                redrawAudioList();
            }
        });
    }

    private void redrawAudioList() {
        // Handing the answer to the helper again keeps its record positions in step with the rows
        // about to be rebuilt.
        helper.setAnswers(answerAudio);
        // All rows are dropped and rebuilt, so the positions stored in the buttons below always
        // match the current record list.
        audioContainer.removeAllViews();

        for (int i = 0; i < answerAudio.getRecords().size(); i++) {
            View view = inflater.inflate(R.layout.audio_list_item_media, null);
            final TextView time = (TextView) view.findViewById(R.id.audio_time);
            ImageButton close = (ImageButton) view.findViewById(R.id.audio_delete);
            final ProgressBar progress = (ProgressBar) view.findViewById(R.id.audioProgress);
            final CheckBox playStopBtn = (CheckBox) view.findViewById(R.id.playStopBtn);

            // the record index is kept in the content description of the buttons
            close.setContentDescription(String.valueOf(i));
            time.setText(((AudioFile) answerAudio.getRecords().get(i)).getDurationString(mContext));
            // The bar's maximum is the record length in seconds, and the bar starts empty.
            progress.setMax(((AudioFile) answerAudio.getRecords().get(i)).getDurationSeconds(mContext));
            progress.setProgress(0);

            final String uri = (String) answerAudio.getRecordUris().get(i);
            playStopBtn.setContentDescription(String.valueOf(i));
            playStopBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The record position is read back from the button's content description
                    // rather than taken from the loop variable.
                    int pos = Integer.parseInt(((CheckBox) v).getContentDescription().toString());
                    helper.click(pos, progress,
                            playStopBtn);

                }

            });
            close.setContentDescription(String.valueOf(i));
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing by index shifts the later records, so the whole list is redrawn
                    // right after to renumber the rows.
                    helper.remove(Integer.parseInt(((ImageButton) v).getContentDescription()
                            .toString()));
                    redrawAudioList();
                    setText();

                }
            });
            audioContainer.addView(view, i);
        }


        // While the audio service runs, a row with a timer and a stop button is appended after the
        // saved records.
        if (ServiceManager.isAudioServiceRunning(mContext)) {
            addRunningAudio();
        }
        setText();
    }

    private void addRunningAudio() {
        View view = inflater.inflate(R.layout.audio_running_list_item, null);

        timerText = (TextView) view.findViewById(R.id.audio_timer_text);
        view.findViewById(R.id.stop_rec_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the stop button does nothing.
                if (listener != null) {
                    // task 6: stop the running recording
                    listener.performTask(6, null, ElementAudio.this);
                }
            }
        });

        audioContainer.addView(view);
    }

    private void setText() {
        String s = getPlaceholder();
        mediaText.setText(MAStringUtils.isBlank(s) ? mContext.getString(R.string.audio_element_button) : s);
        int number = answerAudio.getRecords().size();
        // The colour is reset to black first so a red warning from an earlier count does not stay.
        amountText.setTextColor(mContext.getResources().getColor(R.color.black));
        // With min 0 the hint only warns about excess: max 3 with 5 records shows audios_delete
        // with 2 in red, max 3 with 2 records shows audios_needed_no_more with 3, and max 0 shows
        // audios_not_necessary.
        if (min == 0) {
            if (max > 0) {
                if (max < number) {
                    amountText.setText(String.format(mContext.getString(R.string.audios_delete), number - max));
                    amountText.setTextColor(mContext.getResources().getColor(R.color.red_main_color));
                } else {
                    amountText.setText(String.format(mContext.getString(R.string.audios_needed_no_more), max));
                }
            } else {
                amountText.setText(mContext.getString(R.string.audios_not_necessary));
            }
        } else {
            if (max > 0) {
                if (max < number) {
                    amountText.setText(String.format(mContext.getString(R.string.audios_delete), number - max));
                    amountText.setTextColor(mContext.getResources().getColor(R.color.red_main_color));
                } else {
                    // Equal bounds show one number, so min 2 and max 2 give audios_needed with 2;
                    // otherwise the range is shown, such as 1 to 4.
                    if (max == min) {
                        amountText.setText(String.format(mContext.getString(R.string.audios_needed), min));
                    } else {
                        amountText.setText(String.format(mContext.getString(R.string.audios_needed_from_to), min, max));
                    }
                }
            }
        }
        drawRequired(fillErrorBackground, requiredAsterisk, answerAudio, mediaText);
    }

    private void startNewRecord() {
        // Playback through the helper is stopped before a recording is requested.
        helper.stop();
        if (listener != null) {
            // task 5: start a new recording
            listener.performTask(5, null, this);
        }
    }

    public void handleResult() {

    }
    public void reloadAnswer() {
        // Relies on the reportId and views set up by getView, so it must run after getView.
        answerAudio = (AnswerAudio) Answer.getOrCreateAnswerForElement(mContext, this, reportId);
        redrawAudioList();
    }

    public void setSeconds(int seconds) {
        if (timerText != null) {
            timerText.setText(secondsToString(seconds));
        }
    }
}
