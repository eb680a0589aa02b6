package ru.cyvino.activity;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerAudio;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.element.ElementAudio;
import ru.cyvino.models.AudioFile;
import ru.cyvino.utils.MALogger;

/**
 * Records one AMR-NB 3GP clip per start into files/audios. It broadcasts "recorder_started",
 * "recorder_time" ticks and "recorder_stopped", each carrying element_id. On stop, or on a
 * further start, the clip is added to the element's answer. A recorder that fails to start stops
 * the service.
 */
public class RecordAudioService extends Service {

    private boolean isRecording = false;
    private String fileName;
    private MediaRecorder mediaRecorder;
    private Timer timer = new Timer();
    private long timeStamp;
    private ElementAudio elementAudio;
    private long reportId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A clip still being recorded is stopped and saved to its own answer before this start
        // replaces the element, report and time stamp.
        stopRecording();
        elementAudio = (ElementAudio)Element.loadById(this, intent.getStringExtra("element_id"));
        // report_id is 0 when the extra is missing.
        reportId = intent.getLongExtra("report_id", 0);
        File externalFilesDir = new File(getFilesDir(), "audios");
        if (externalFilesDir.isDirectory()) {
            if (!externalFilesDir.exists()) {
                externalFilesDir.mkdirs();
            }
        }
        timeStamp = System.currentTimeMillis();
        // The name comes from the start time in ms, e.g. 12345 gives "MEDIA_12345.3gp".
        // stopRecording passes the same timeStamp to AudioFile.
        fileName = "MEDIA_" + String.valueOf(timeStamp) + ".3gp";

        // Every 200 ms, while recording, posts to the main thread a broadcast with whole elapsed
        // seconds, e.g. 2700 ms gives 2.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isRecording) {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // update activity recording time
                            Intent intent = new Intent("recorder_time");
                            intent.putExtra("seconds", (int) ((System.currentTimeMillis() - timeStamp) / 1000));
                            intent.putExtra("element_id", elementAudio.getId());
                            sendBroadcast(intent);
                        }
                    });
                }
            }
        }, 0, 200);

        // notify activity that we started recording

        Intent recordingIntent = new Intent("recorder_started");
        recordingIntent.putExtra("element_id", elementAudio.getId());
        sendBroadcast(recordingIntent);
        startRecording();
        // If the process is killed, the service restarts with the same intent, so element_id and
        // report_id are available again.
        return START_REDELIVER_INTENT;
    }

    public void startRecording() {
        try {
            // Releases any previous recorder first, so a repeated start never holds two recorders.
            releaseRecorder();
            File externalFilesDir = new File(getFilesDir(), "audios");
            if (!externalFilesDir.exists()) {
                externalFilesDir.mkdirs();
            }
            File audioFile;
            try {
                audioFile = new File(externalFilesDir, fileName);
                if (audioFile.exists()) {
                    audioFile.delete();
                }
                // MediaRecorder requires this order: source, format, encoder, file, prepare,
                // start. A different order throws IllegalStateException.
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mediaRecorder.setOutputFile(audioFile.getPath());
                mediaRecorder.prepare();
                mediaRecorder.start();
                isRecording = true;

            } catch (Exception e) {
                MALogger.logException(e);
                isRecording = false;
                // The service stops, so its "recorder_stopped" broadcast tells the activity that
                // nothing is being recorded.
                stopSelf();
            }
        } catch (Exception e) {
            MALogger.logException(e);
        }
    }

    public void stopRecording() {
        if (!isRecording)
            return;
        isRecording = false;

        if (mediaRecorder != null) {
            try {
                // stop throws a RuntimeException when no usable data was captured. The record is
                // still added below.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                MALogger.logException(e);
            }
        }
        AudioFile audioFile = new AudioFile(RecordAudioService.this, timeStamp);

        // сохраняем запись в ответ
        AnswerAudio audioAnswer = (AnswerAudio)Answer.getOrCreateAnswerForElement(this, elementAudio, reportId);
        audioAnswer.addRecord(audioFile);
    }

    private void releaseRecorder() {
        isRecording = false;
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    @Override
    public void onDestroy() {
        // stopRecording must run before releaseRecorder: release clears isRecording, which would
        // make stopRecording return without saving the answer.
        stopRecording();
        releaseRecorder();
        timer.cancel();

        // notify activity that we stopped recording
        Intent recordingIntent = new Intent("recorder_stopped");
        recordingIntent.putExtra("element_id", elementAudio.getId());
        sendBroadcast(recordingIntent);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
