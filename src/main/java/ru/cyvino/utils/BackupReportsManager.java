/*
 * Keeps dated copies of report files in a folder on external storage, and trims that folder by
 * age, count and total size. newInstance creates the singleton and starts a thread that creates
 * the folder, writes README.txt and trims it; getInstance only returns that object. addFileForSave
 * queues a file, and the queue is drained one file per background thread. save copies the head,
 * trims the folder and calls endOperation, which starts the next save while files remain. The
 * working flag, set while a thread runs, stops addFileForSave from starting a second one.
 */
package ru.cyvino.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Сохраняет бэкапы отчетов.
 */

public class BackupReportsManager {
    private static BackupReportsManager manager;
    public static final int ERROR_FILE_IS_NOT_REPORT = -1;
    public static final int MAX_REPORTS_COUNT = 30;
    public static final int DAYS_TO_REPORT_AVAILABLE_IN_FOLDER = 30;
    public static final long MAX_FOLDER_SIZE = 70000000;
    public static final String SEPARATOR = "\n";

    /**
     * Queue of source files; the head is the file being copied and is removed only after its copy
     * finishes.
     */
    private volatile List<File> fileStack = Collections.synchronizedList(new ArrayList<File>());
    private volatile boolean working;

    /**
     * Computed once when the class loads, from the external storage root.
     */
    public static final String BACKUP_PATH = Environment.getExternalStorageDirectory().getPath() + "/FORApp/backupReportsDir";

    private File dir;

    public static BackupReportsManager newInstance() {
        if (manager == null) {
            manager = new BackupReportsManager();
            manager.initFolder();
        }

        return manager;
    }

    /**
     * Returns null, after logging, when newInstance has not run yet.
     */
    public static BackupReportsManager getInstance() {
        if (manager == null) {
            Log.e("BackupReportsManager", "You need to use BackupReportsManager.newInstance() before call getInstance()");
        }

        return manager;
    }

    // добавляет файл для сохранения бэкапа фйла
    public synchronized void addFileForSave(File file) {
        // Synchronized with endOperation, so an add either lands before that method checks the
        // queue, or sees working cleared and starts save itself. No file is left waiting with no
        // thread running.
        fileStack.add(file);
        if (!working) {
            working = true;
            save();
        }
    }

    //копирует файл
    private void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the source, which ends the loop. Each pass writes
                // only the len bytes just read into the 1024-byte buffer.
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

    // создает папку если она не существует
    private void initFolder() {
        // Set before the thread starts, so files added while the folder is still being prepared
        // only queue up. endOperation at the end of the thread starts their save.
        working = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                working = true;
                dir = new File(BACKUP_PATH);
                dir.mkdirs();
                dir.setReadable(true);
                dir.setWritable(true);
                File readme = new File(dir, "README.txt");
                FileWriter writer = null;
                try {
                    writer = new FileWriter(readme, false);
                    writer.append("This is backup folder of your reports.\n");
                    writer.append("ALL NON REPORTS FILES WILL BE DELETED FROM THIS FOLDER!.\n");
                    writer.append("MAX_FOLDER_SIZE = " + MAX_FOLDER_SIZE + "\n");
                    writer.append("DAYS_TO_REPORT_AVAILABLE_IN_FOLDER = " + DAYS_TO_REPORT_AVAILABLE_IN_FOLDER + "\n");
                    writer.append("MAX_REPORTS_COUNT = " + MAX_REPORTS_COUNT + "\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (writer != null) try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                clearDirIfNeed();
                endOperation();
            }
        }).start();
    }

    // удаляет все не отчеты и отчеты которые устарели (сохранено больше чем DAYS_TO_REPORT_AVAILABLE_IN_FOLDER)
    // если количество файлов больше чем MAX_REPORTS_COUNT то удаляет файлы из начала списка
    // если размер дирректории больше MAX_FOLDER_SIZE то удаляет файлы из начала списка
    private void clearDirIfNeed() {
        List<File> sortedFiles = new ArrayList<>();
        long fullSize = 0;
        final File[] files = dir.listFiles();
        int n = files == null ? 0 : files.length;
        for (int i = 0; i < n; i++) {
            // The total includes README.txt; files deleted in this pass are subtracted.
            fullSize += files[i].length();
            if (!files[i].getName().equalsIgnoreCase("README.txt")) {
                int diffDays = getDaysOfFile(files[i]);
                // -1 marks a name without a parsable "<millis>_backup_" prefix, so any file whose
                // name lacks that prefix is deleted along with copies older than 30 days.
                if (diffDays == -1 || diffDays > DAYS_TO_REPORT_AVAILABLE_IN_FOLDER) {
                    fullSize -= files[i].length();
                    removeFile(files[i]);
                } else {
                    sortedFiles.add(files[i]);
                }
            }
        }

        // The count and size limits drop files from the front of sortedFiles, oldest first.
        Collections.sort(sortedFiles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long x = parseFileName(a);
                long y = parseFileName(b);
                return x < y ? -1 : (x == y ? 0 : 1);
            }
        });
        // With 32 kept copies, the two oldest are deleted here.
        while (sortedFiles.size() > MAX_REPORTS_COUNT) {
            File oldest = sortedFiles.remove(0);
            fullSize -= oldest.length();
            removeFile(oldest);
        }

        // Deletes the oldest copies until the running total, which still counts README.txt, is at
        // most 70000000 bytes or no copies are left.
        if (sortedFiles.size() > 0) {
            while (fullSize > MAX_FOLDER_SIZE && !sortedFiles.isEmpty()) {
                File first = sortedFiles.remove(0);
                fullSize -= first.length();
                removeFile(first);
            }
        }
    }


    //сохраняет первый файл добавленый в список(fileStack)
    // должен вызываться пока только пока не сохранятся все файлы
    private void save() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                working = true;
                File item = fileStack.get(0);
                if (item != null && item.exists()) {
                    // The copy is named "<millis>_backup_<formatted time>_" plus the source name,
                    // the prefix that parseFileName reads back.
                    File file = new File(dir, generateFilePrefix() + item.getName());
                    try {
                        file.createNewFile();
                        copy(item, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                    }
                }
                fileStack.remove(0);
                clearDirIfNeed();
                endOperation();
            }
        }).start();
    }

    //узнать сколько дней прошло от времени сохранения файла
    private int getDaysOfFile(File file) {
        long date = parseFileName(file);
        if (date == -1) {
            return -1;
        } else {
            // Counts whole days, rounded down by integer division: a copy 30.9 days old gives 30
            // and is kept, and one 31 days old gives 31 and is deleted.
            return (int) ((System.currentTimeMillis() - date) / 1000 / 60 / 60 / 24);
        }
    }

    //генерирует имя файла-бэкапа
    private String generateFilePrefix() {
        String humanReadableDate = BackupUtility.formatTime(System.currentTimeMillis());
        return String.valueOf(System.currentTimeMillis() + "_backup_" + humanReadableDate + "_");
    }

    // высчитавет дату файла
    private long parseFileName(File file) {
        String fileName = file.getName();
        int idx = fileName.indexOf("_backup_");
        if (idx == -1) {
            return -1;
        } else {
            try {
                // Only the part before the first "_backup_" is parsed. For "123_backup_x_a.txt" it
                // yields 123, and a non-numeric part such as "abc" yields -1.
                return Long.parseLong(fileName.substring(0, idx));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    // удаляет файл
    private void removeFile(File file) {
        file.delete();
    }

    //вызывается по завершении операции
    //проверяет на то достаточно ли файлов добавлено в очередь на бэкап
    private synchronized void endOperation() {
        // Cleared when the queue is empty; kept set while save() starts the next file.
        this.working = false;
        // Runs on the worker thread just before it ends, so the next save thread is started from
        // here.
        if (fileStack.size() > 0) {
            this.working = true;
            save();
        }
    }
}
