/*
 * Keeps per-task backup copies of files in a "FORApp" folder at the root of external storage, with
 * one subfolder per task named from its id and a time. addBackup and saveUploaded find that
 * subfolder through getTaskBackupDirectory, which creates it on demand. They then copy a file into
 * it or write an upload timestamp. checkSDCardSpace checks free external space first: below
 * MIN_AVAILABLE megabytes it asks the user and may wipe the backup folder, and in every branch it
 * ends by calling the listener. deleteDirectory and clearBackupFolder remove files, the first
 * recursively and the second two levels deep.
 */
package ru.cyvino.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

import ru.cyvino.R;

public class BackupUtility {
    private static BackupUtility instance;
    /**
     * Free space on external storage, in megabytes, below which checkSDCardSpace shows the warning
     * dialog instead of continuing directly.
     */
    private static final double MIN_AVAILABLE = 50.0;

    public static final int SIZE_KB = 1024;
    /**
     * 1024 * 1024 = 1,048,576 bytes, computed as an int and then widened to long.
     */
    public static final long SIZE_MB = SIZE_KB * SIZE_KB;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static BackupUtility getInstance() {
        if (instance == null)
            instance = new BackupUtility();
        return instance;
    }

    private BackupUtility() {
    }

    /**
     * Resolves <external storage root>/FORApp and creates it along with any missing parents. The
     * path is returned whether or not mkdirs succeeds.
     */
    public static File getBackupDirectory(Context context) {
        File rootDirectory = Environment.getExternalStorageDirectory();
        File backupDirectoryFile = new File(rootDirectory, "FORApp");
        backupDirectoryFile.mkdirs();
        return backupDirectoryFile;
    }

    public File getTaskBackupDirectory(Context context, long taskId, long time) {
        // The folder name is the task id, a dash and formatTime(time): a time of 0 with id 42
        // gives "42-n/a", and any other time gives "42-" followed by its yyyy-MM-dd-HH-mm-ss form.
        String directoryName = Long.toString(taskId) + "-" + formatTime(time);
        File directoryFile = new File(
                BackupUtility.getBackupDirectory(context),
                directoryName);
        directoryFile.mkdirs();
        return directoryFile;
    }

    /**
     * The folder is chosen by the task's time, but the copy's name uses the current time. Repeated
     * backups of one task therefore sit side by side, and they collide only when made within the
     * same second.
     */
    public void addBackup(Context context, long taskId, long time, File file) {
        try {
            File taskDirectoryFile = getTaskBackupDirectory(context, taskId, time);
            File outputFile = new File(taskDirectoryFile,
                    getFileName(taskId, System.currentTimeMillis(), getFileExtension(file)));
            // createNewFile returns false if the name already exists; copyFile then overwrites
            // that file through FileOutputStream.
            outputFile.createNewFile();
            copyFile(file, outputFile);
        } catch (IOException e) {
            // IO failures are only printed, so the caller gets no signal that the backup was not
            // made.
            e.printStackTrace();
        }
    }

    /**
     * Takes the text after the last dot: "photo.jpg" gives "jpg" and "a.tar.gz" gives "gz".
     * "README" and "name." both give "", because split drops trailing empty segments.
     */
    private String getFileExtension(File file) {
        String[] fileNameSegments = file.getName().split("\\.");
        if (fileNameSegments.length > 1) {
            return fileNameSegments[fileNameSegments.length - 1]; // file extension
        }
        return "";
    }

    private String getFileName(long taskId, long time, String fileExtension) {
        // Leaves out the dot for an empty extension, so a source without one yields "42-<time>"
        // rather than "42-<time>.".
        String dot = fileExtension.equals("") ? "" : ".";
        return Long.toString(taskId) + "-" + formatTime(time) + dot + fileExtension;
    }

    /**
     * Zero means "no time" and is rendered as "n/a"; any other value is epoch milliseconds,
     * formatted in the default time zone. A new formatter is made on each call because
     * SimpleDateFormat instances are not thread-safe.
     */
    public static String formatTime(long time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        if (time == 0)
            return "n/a";
        return simpleDateFormat.format(time);
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1. The nested try/finally closes the output
     * before the input, and it still closes the input if opening the output throws.
     */
    public void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Called once when the space check finishes, whatever the outcome or the user's choice.
     */
    public interface BackupUtilityListener {
        void onEnoughSpaceChecked();
    }

    public void checkSDCardSpace(final Context context, final BackupUtilityListener listener) {
        // When no external storage is mounted, there is nothing to check, and the code goes
        // straight to the listener.
        Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isSDPresent) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            double blockSize = stat.getBlockSize();
            // Free bytes are available blocks times block size, worked out in double. For example,
            // 10,000 blocks of 4096 bytes is 40,960,000 bytes, which is 39.06 MB; that is under
            // 50, so the dialog is shown.
            double size = (stat.getAvailableBlocks() * blockSize);
            if (size / (double) SIZE_MB < MIN_AVAILABLE) {
                showWarningSpaceDialog(context, listener);
            } else {
                listener.onEnoughSpaceChecked();
            }
        } else {
            listener.onEnoughSpaceChecked();
        }
    }

    /**
     * Kept so the button handlers can dismiss the dialog; each call to showWarningSpaceDialog
     * replaces it.
     */
    private AlertDialog    dialog;

    private void showWarningSpaceDialog(final Context context, final BackupUtilityListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.not_enough_sd_space);
        builder.setMessage(R.string.not_enough_sd_space_message);
        // "Yes" wipes the backup folder before going on, and "No" goes on without deleting
        // anything. Both dismiss the dialog and then call the listener, so the caller proceeds
        // either way.
        builder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearBackupFolder(context);
                BackupUtility.this.dialog.dismiss();
                listener.onEnoughSpaceChecked();
            }
        });
        builder.setNegativeButton(R.string.no_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BackupUtility.this.dialog.dismiss();
                listener.onEnoughSpaceChecked();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes each file directly inside the backup folder except names ending in "log.txt". Each
     * subfolder has its direct children deleted and is then deleted itself. File.delete fails on a
     * non-empty folder, so a subfolder that still holds nested folders stays in place.
     */
    private void clearBackupFolder(Context context) {
        File folder = BackupUtility.getBackupDirectory(context);
        if (folder.isDirectory()) {
            String[] children = folder.list();
            for (int i = 0; i < children.length; i++) {
                File child = new File(folder, children[i]);
                if (child.isDirectory()) {
                    String[] children2 = child.list();
                    for (int j = 0; j < children2.length; j++) {
                        new File(child, children2[j]).delete();
                    }
                    child.delete();
                } else {
                    if (child.getPath() != null && child.getPath().endsWith("log.txt")) {
                        MALogger.d("Ignoring log file");
                    } else {
                        child.delete();
                    }
                }
            }
        }
    }

    /**
     * Writes the current time, as formatTime text, to uploaded.txt in the task's folder, replacing
     * any earlier content.
     */
    public void saveUploaded(Context context, long taskId, long timeCreated) {
        try {
            File taskBackupDirectory = getTaskBackupDirectory(context, taskId, timeCreated);
            File file = new File(taskBackupDirectory, "uploaded.txt");
            FileWriter fileWriter = new FileWriter(file);
            try {
                fileWriter.append(formatTime(System.currentTimeMillis()));
                fileWriter.flush();
            } finally {
                fileWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every file below directory, recursing into subfolders, but leaves the folders
     * themselves in place. With keepLogo true, any file whose path contains "logo.png" is kept. A
     * null listing ends that branch.
     */
    public static void deleteDirectory(File directory, boolean keepLogo) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files == null)
                return;
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i], keepLogo);
                } else {
                    if (keepLogo) {
                        if (!files[i].getPath().contains("logo.png"))
                            files[i].delete();
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
    }
}
