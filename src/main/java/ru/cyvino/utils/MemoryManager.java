package ru.cyvino.utils;

import android.content.Context;

/**
 * The free-space check that the main screens run on resume.
 */
public class MemoryManager {

    /**
     * BackupUtility warns with a dialog when less than 50 MB of storage is free and offers to
     * clear the backup folder; the screen goes on either way.
     */
    public static void checkMemory(Context context) {
        BackupUtility.getInstance().checkSDCardSpace(context, new BackupUtility.BackupUtilityListener() {
            @Override
            public void onEnoughSpaceChecked() {
            }
        });
    }
}
