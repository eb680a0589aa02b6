/*
 * Writes log messages to logcat under one tag. The df family also appends each message, with a
 * timestamp, to a text file in a public external-storage folder. ef, vdf and logException all go
 * through df and add a prefix, so their file entries can be told apart. write appends to a named
 * file in the same folder with its own timestamp format, and getLogZip only returns a path.
 */
package ru.cyvino.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MALogger {

    public static final String TAG = "MALogger";

    public static void d(String text) {
        Log.d(TAG, text);
    }

    public static void e(String text) {
        Log.e(TAG, text);
    }

    public static void i(String text) {
        Log.i(TAG, text);
    }

    public static void df(String text) {
        d(text);
        // Each call opens the file, appends to it and closes it on the caller's thread. Entries
        // therefore reach the file one call at a time, at the cost of file I/O on every call.
        File path = Environment.getExternalStoragePublicDirectory("FORApp");
        try {
            path.mkdirs();
            File file = new File(path, "log.txt");
            boolean result = file.createNewFile();
            // Each line is the timestamp, a tab, then the text; the timestamp includes the zone
            // offset.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            Date date = new Date(System.currentTimeMillis());
            String logTimeStamp = simpleDateFormat.format(date);
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            try {
                bufferedWriter.append(logTimeStamp);
                bufferedWriter.append("\t");
                bufferedWriter.append(text);
                bufferedWriter.newLine();
            } finally {
                bufferedWriter.close();
            }
        } catch (IOException ex) {
            // I/O failures are not rethrown: the trace is printed and one line goes to logcat.
            ex.printStackTrace();
            e("Error while logging");
        }
    }

    public static void ef(String text) {
        df("!!! " + text);
    }

    public static void write(String text, String filename) {
        File path = Environment.getExternalStoragePublicDirectory("FORApp");
        try {
            boolean result;
            path.mkdirs();
            File file = new File(path, filename);
            if (!file.exists()) {
                result = file.createNewFile();
            }
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            try {
                Date date = new Date();
                // Entries here use a minute-precision date followed by a semicolon, and are not
                // sent to logcat.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                bufferedWriter.append(sdf.format(date) + ";");
                bufferedWriter.append(text);
                bufferedWriter.newLine();
            } finally {
                bufferedWriter.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            e("Error while logging");
        }
    }

    public static File getLogZip() {
        // Uses a different public directory from df and write; the zip file itself is not created
        // here.
        File path = Environment.getExternalStoragePublicDirectory("MillionAgents");
        path.mkdirs();
        return new File(path, "log.zip");
    }

    public static void logException(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        // The full stack trace goes through ef, so it is written with the "!!! " prefix.
        ef(sw.toString());
    }

    public static void vdf(String text) {
        df("/i/ " + text);
    }

}
