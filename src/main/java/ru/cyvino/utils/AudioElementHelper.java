/*
 * Plays the audio records of an AnswerAudio one at a time, each tied to a play CheckBox and a
 * ProgressBar. click starts or stops record i and tears down whatever played before. The
 * completion, error and stop paths each release the player and reset the bar and button. A Timer
 * thread reads the shared player, bar and isPlaying flag once a second to move the bar. setAnswers
 * must come before click, and release ends the timer.
 */
package ru.cyvino.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import ru.cyvino.R;
import ru.cyvino.database.model.answer.AnswerAudio;
import ru.cyvino.models.AudioFile;

/**
 * Компонент для того чтобы воспроизводить аудио на странице отчета
 */

public class AudioElementHelper implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private MediaPlayer currentPlayingPlayer;
    private AnswerAudio answerAudio;
    private ProgressBar currentProgress;
    private Context context;
    /**
     * Volatile because the Timer thread reads it; it gates the progress updates.
     */
    private volatile boolean isPlaying = false;
    private Timer timer = new Timer();
    private CheckBox btnPlay;

    public AudioElementHelper(Context context) {
        this.context = context;
        // Runs every 1000 ms on the Timer thread until release and moves the progress bar to the
        // player's position in milliseconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The fields are copied to locals, so a release on the main thread cannot null
                // them between the check and the use.
                MediaPlayer player = currentPlayingPlayer;
                ProgressBar progress = currentProgress;
                if (isPlaying && player != null && progress != null) {
                    try {
                        if (player.isPlaying()) {
                            progress.setProgress(player.getCurrentPosition());
                        }
                    } catch (IllegalStateException e) {
                        // The player was released on the main thread meanwhile.
                    }
                }
            }
        }, 0, 1000);
    }

    public void click(int i, final ProgressBar progress, CheckBox _btnPlay) {
        // Playback is refused while recording runs, and the tapped box is unchecked again so it
        // does not show as playing.
        if (ServiceManager.isAudioServiceRunning(context)) {
            Toast.makeText(context, R.string.recording_in_process, Toast.LENGTH_SHORT).show();
            _btnPlay.setChecked(false);
            return;
        }
        // The previous player, bar and button are reset first, so at most one record plays at a
        // time.
        if (currentPlayingPlayer != null) {
            if (currentPlayingPlayer.isPlaying()) {
                currentPlayingPlayer.stop();
            }
            currentPlayingPlayer.release();
            currentPlayingPlayer = null;
        }
        if (currentProgress != null) {
            currentProgress.setProgress(0);
        }
        if (btnPlay != null) {
            btnPlay.setChecked(false);
        }
        if (_btnPlay.isChecked()) {
            // An index past the end of the record list leaves nothing playing and the box still
            // checked.
            if (answerAudio.getRecords().size() <= i) {
                isPlaying = false;
                return;
            }
            isPlaying = false;
            AudioFile record = (AudioFile) answerAudio.getRecords().get(i);
            currentPlayingPlayer = record.getNewMediaPlayer(context);
            currentProgress = progress;
            if (currentPlayingPlayer == null) {
                _btnPlay.setChecked(false);
                return;
            }
            this.btnPlay = _btnPlay;
            // The bar's maximum is the duration in milliseconds, the same unit the timer reads
            // from getCurrentPosition. For example, a 5000 ms record at 2500 ms shows half.
            progress.setMax(currentPlayingPlayer.getDuration());
            currentPlayingPlayer.setOnCompletionListener(this);
            currentPlayingPlayer.setOnErrorListener(this);
            currentPlayingPlayer.setOnPreparedListener(this);
            currentPlayingPlayer.start();
            isPlaying = true;
        } else {
            stop();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (currentPlayingPlayer != null) {
            currentPlayingPlayer.release();
            currentPlayingPlayer = null;
        }
        if (currentProgress != null) {
            currentProgress.setProgress(0);
            currentProgress = null;
        }
        if (btnPlay != null) {
            btnPlay.setChecked(false);
            btnPlay = null;
        }
        isPlaying = false;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        if (currentPlayingPlayer != null) {
            currentPlayingPlayer.release();
            currentPlayingPlayer = null;
        }
        if (currentProgress != null) {
            currentProgress.setProgress(0);
            currentProgress = null;
        }
        if (btnPlay != null) {
            btnPlay.setChecked(false);
            btnPlay = null;
        }
        isPlaying = false;
        // Returning false makes MediaPlayer call onCompletion as well. That second pass finds the
        // fields already null and only clears isPlaying.
        return false;
    }

    public void stop() {
        isPlaying = false;
        if (currentPlayingPlayer != null) {
            if (currentPlayingPlayer.isPlaying()) {
                currentPlayingPlayer.stop();
            }
            currentPlayingPlayer.release();
            currentPlayingPlayer = null;
        }
        if (currentProgress != null) {
            currentProgress.setProgress(0);
            currentProgress = null;
        }
        if (btnPlay != null) {
            btnPlay.setChecked(false);
            btnPlay = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Starts the player once it reports prepared, and marks it playing for the timer.
        player.start();
        isPlaying = true;
    }

    /**
     * Stops playback and ends the timer thread, for a page that is gone. The helper is not used
     * after this.
     */
    public void release() {
        stop();
        timer.cancel();
    }

    public void remove(int i) {
        // Playback stops before the record is removed, so no player keeps running for a record
        // that is gone from the list.
        stop();
        answerAudio.removeRecord(i);
    }

    public void setAnswers(AnswerAudio audio) {
        this.answerAudio = audio;
    }
}
