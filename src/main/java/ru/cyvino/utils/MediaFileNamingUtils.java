/*
 * Builds file paths for pictures, photos and audio recordings inside the app's private files
 * directory, creating the subdirectory first; the files themselves are not created. Picture names
 * encode the session and key. Other media names encode the prefix, task, user, step, element and a
 * timestamp.
 */
package ru.cyvino.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;

import ru.cyvino.User;
import ru.cyvino.database.model.element.Element;

public class MediaFileNamingUtils {
    /**
     * Returns null only when the pictures directory is missing and cannot be made. The same
     * session and key always give the same path.
     */
    public static File getFileForPicture(Context context, String sessionId, String keyId) {
        File filesDir = context.getFilesDir();
        File dx = new File(filesDir, "pictures");
        // Create the storage directory if it does not exist
        if (!dx.exists()) {
            if (!dx.mkdirs()) {
                Log.d("Directory", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String fn = String.format("picture_s%s_k%s.jpg", sessionId, keyId);
        File mediaFile = new File(dx.getPath() + File.separator + fn);
        return mediaFile;
    }

    public static File getFileForPhoto(Context context, Element el, long taskId) {
        // Photos and temp photos share the photos directory and differ only by prefix.
        return getMediaFile(context, el, taskId, System.currentTimeMillis(), "photos", "photo", "jpg");
    }

    public static File getTempFileForPhoto(Context context, Element el, long taskId) {
        return getMediaFile(context, el, taskId, System.currentTimeMillis(), "photos", "temp_photo", "jpg");
    }

    /**
     * The time comes from the caller, so the caller knows the timestamp that ends up in the name.
     */
    public static File getFileForAudio(Context context, Element el, long taskId, long currentTimeMillis) {
        return getMediaFile(context, el, taskId, currentTimeMillis, "audios", "audio", "3gp");
    }

    private static File getMediaFile(Context context, Element el, long taskId, long currentTimeMillis, String type, String prefix, String audioExtension) {
        File dx = new File(context.getFilesDir(), type);

        // Create the storage directory if it does not exist
        if (!dx.exists()) {
            if (!dx.mkdirs()) {
                Log.d("Directory", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(currentTimeMillis);
        String fn = String.format("%s_t%d_u%d_s%s_e%s_%s.%s", prefix, taskId, User.getInstance().getUserId(context), el.getStepId(), el.getId(), timestamp, audioExtension);
        File mediaFile = new File(dx.getPath() + File.separator + fn);
        return mediaFile;
    }
}
