package ru.cyvino.activity;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.IBinder;

import java.io.File;

import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerAudio;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.models.AudioFile;
import ru.cyvino.utils.MALogger;

/**
 * The recorder of the hidden audio steps: records one AMR-NB 3GP clip from start to stop into
 * files/audios, named like RecordAudioService's, and adds it to the answer of the hidden audio
 * element. Unlike RecordAudioService it sends no broadcasts, since the flow screen takes those
 * for its element recorder.
 */
public class RecordPrimeAudioService extends Service {

    private MediaRecorder mediaRecorder;
    private Element element;
    private long reportId;
    private long timeStamp;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while recording keeps the running clip.
        if (mediaRecorder != null) {
            return START_REDELIVER_INTENT;
        }
        element = Element.loadById(this, intent.getStringExtra("element_id"));
        reportId = intent.getLongExtra("report_id", 0);
        timeStamp = System.currentTimeMillis();
        File dir = new File(getFilesDir(), "audios");
        dir.mkdirs();
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(new File(dir, "MEDIA_" + timeStamp + ".3gp").getPath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            MALogger.logException(e);
            mediaRecorder.release();
            mediaRecorder = null;
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Nothing usable was captured; the clip is still added, as RecordAudioService does.
                MALogger.logException(e);
            }
            mediaRecorder.release();
            mediaRecorder = null;
            if (element != null) {
                AnswerAudio answer = (AnswerAudio) Answer.getOrCreateAnswerForElement(this, element, reportId);
                answer.addRecord(new AudioFile(this, timeStamp));
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
