/*
 * Models a recorded clip stored as MEDIA_<timestamp>.3gp in the app's files/audios directory, with
 * the timestamp as its identity. The context constructor resolves the file, records its mime type
 * and size, and creates a cached MediaPlayer. getMediaPlayer does the same lazily, which matters
 * after deserialize, since that restores only timestamp, mime, size and path. getNewMediaPlayer
 * builds a separate player on each call and leaves the cached one alone. Durations are shown as
 * mm:ss.
 */
package ru.cyvino.models;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioFile implements Serializable {
    private MediaPlayer mediaPlayer;
    private String filePath;
    private long timestamp;
    private String mime;
    private int size;
    /**
     * Kept for later file lookups, and getAudioFile needs it set by the constructor or a player
     * getter first.
     */
    private Context context;

    public MediaPlayer getMediaPlayer(Context context) {
        if (mediaPlayer == null) {
            this.context = context;
            initWithTimestamp();
        }
        return mediaPlayer;
    }

    public MediaPlayer getNewMediaPlayer(Context context) {
        this.context = context;
        // The path, mime type and size are recomputed from the timestamp on every call.
        filePath = "MEDIA_" + timestamp + ".3gp";
        File file = new File(new File(context.getFilesDir(), "audios"), filePath);
        if (file.exists() && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            file.setReadable(true, false);
        }
        mime = getMimeType(file.getPath());
        size = (int) file.length();
        // MediaPlayer.create returns null when the file cannot be prepared, so callers may receive
        // null.
        MediaPlayer mp = MediaPlayer.create(context, Uri.parse(file.getPath()));
        if (mp != null)
            mp.setVolume(1, 1);
        return mp;
    }

    public String getMime() {
        return mime;
    }

    public int getSize() {
        return size;
    }

    public String getFilePath() {
        return filePath;
    }

    public AudioFile() {
    }

    public AudioFile(Context context, long timestamp) {
        this.context = context;
        this.timestamp = timestamp;

        initWithTimestamp();
    }

    private void initWithTimestamp() {
        filePath = "MEDIA_" + timestamp + ".3gp";
        File file = new File(new File(context.getFilesDir(), "audios"), filePath);
        if (file.exists() && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            file.setReadable(true, false);
        }
        mime = getMimeType(file.getPath());
        size = (int) file.length();

        // Null if the file is missing or unplayable, in which case getDuration reports 0.
        mediaPlayer = MediaPlayer.create(context, Uri.parse(file.getPath()));
        if (mediaPlayer != null)
            mediaPlayer.setVolume(1, 1);
        Log.i("AUDIO", "player=" + mediaPlayer + " duration=" + getDuration());
    }

    public File getAudioFile() {
        filePath = "MEDIA_" + timestamp + ".3gp";
        File file = new File(new File(context.getFilesDir(), "audios"), filePath);
        return file;
    }

    public String getDurationString(Context context) {
        return secondsToString(getDurationSeconds(context));
    }

    public String getDurationString() {
        return secondsToString(getDuration() / 1000);
    }

    public int getDurationSeconds(Context context) {
        // The player's milliseconds are divided down to whole seconds, so 75400 ms gives 75 and
        // then "01:15".
        return getMediaPlayer(context) == null ? 0 : getMediaPlayer(context).getDuration() / 1000;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTimestampString() {
        // The millisecond timestamp is formatted as hours and minutes in the device's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(timestamp);
    }

    /**
     * 125 seconds gives "02:05", and minutes are not capped, so 6000 seconds gives "100:00".
     */
    private String secondsToString(int seconds) {
        int min = seconds / 60;
        int sec = seconds % 60;
        String minStr = min > 9 ? ("" + min) : ("0" + min);
        String secStr = sec > 9 ? ("" + sec) : ("0" + sec);
        return minStr + ":" + secStr;
    }

    public int getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    public String getMimeType(String url) {
        String type = null;
        // For these paths the extension is "3gp", and the result stays null when the extension has
        // no known type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    // /////////////////////SERIALIZABLE////////////////////////
    @Override
    public JSONObject serialize() throws JSONException {
        // Only the fields needed to find the file again are written, and the context and player
        // are left out.
        JSONObject object = new JSONObject();
        object.put("timestamp", timestamp);
        object.put("mime", mime);
        object.put("size", size);
        object.put("path", filePath);
        return object;
    }

    @Override
    public void deserialize(JSONObject object) throws JSONException {
        timestamp = object.getLong("timestamp");
        mime = object.getString("mime");
        size = object.getInt("size");
        filePath = object.getString("path");
    }
}
