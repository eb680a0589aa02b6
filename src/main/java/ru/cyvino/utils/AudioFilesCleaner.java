/*
 * Deletes, on a new background thread, the files directly in the app's internal "audios" folder
 * whose last modification is older than 72 hours.
 */
package ru.cyvino.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * удаляет старые аудиофайлы
 */

public class AudioFilesCleaner {

    /**
     * удаляет аудио файлы, которые изменялись более 72 часов назад
     */
    public static void cleanAudios(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(context.getFilesDir(), "audios");
                if (dir.exists() && dir.isDirectory()) {
                    List<File> filesArr = new ArrayList<>();
                    final File[] files = dir.listFiles();
                    // listFiles returns null on an I/O error, which is treated as an empty folder.
                    int n = files == null ? 0 : files.length;
                    for (int i = 0; i < n; i++) {
                        // 259200000 ms is 72 × 60 × 60 × 1000, the 72 hours from the method
                        // comment.
                        if (files[i].lastModified() < System.currentTimeMillis() - 259200000) {
                            files[i].delete();
                        }
                    }
                }
            }
        }).start();
    }
}
