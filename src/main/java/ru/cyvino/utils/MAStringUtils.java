/*
 * String helpers: empty and blank checks that also count the literal text "null" as empty, reading
 * a stream or file into a string, formatting a byte count, and converting a list of strings to and
 * from a JSON array.
 */
package ru.cyvino.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class MAStringUtils {

    public static boolean isEmpty(CharSequence cs) {
        // Example: null, "" and "null" are all empty. "  " is not empty, but it is blank under
        // isBlank.
        return StringUtils.isEmpty(cs) || "null".equals(cs);
    }

    public static boolean isBlank(CharSequence cs) {
        return StringUtils.isBlank(cs) || "null".equals(cs);
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return StringUtils.isNotEmpty(cs) && !"null".equals(cs);
    }

    public static boolean isNotBlank(CharSequence cs) {
        return StringUtils.isNotBlank(cs) && !"null".equals(cs);
    }

    public static String convertStreamToString(InputStream is)
            throws IOException {
        // Uses the platform default charset. Every line gets "\n" appended, so non-empty input
        // always ends with a newline, and "\r\n" line endings become "\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IndexOutOfBoundsException e) {
            MALogger.logException(e);
        }
        // Closing the reader also closes the stream that was passed in.
        reader.close();
        return sb.toString();
    }

    public static String getStringFromFile(String filePath) throws IOException {
        File fl = new File(filePath);
        return getStringFromFile(fl);
    }

    public static String getStringFromFile(File fl) throws IOException {
        FileInputStream fin = new FileInputStream(fl);
        try {
            return convertStreamToString(fin);
        } finally {
            //Make sure you close all streams.
            fin.close();
        }
    }

    public static String humanReadableByteCount(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // exp is the whole power of 1024 at or below bytes. Example: 1536 gives exp 1, prefix K
        // and "1.5 KB"; the decimal separator follows the default locale.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = "" + "KMGTPE".charAt(exp - 1);
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }

    public static String arrayToJson(ArrayList<String> ids) {
        // A null list and an empty list both give "", not "[]".
        if (ids == null) return "";
        if (ids.size() > 0) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < ids.size(); i++) {
                array.put(ids.get(i));
            }
            return array.toString();
        }
        return "";
    }

    public static ArrayList<String> jsonToArray(JSONArray array) {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.optString(i));
        }
        return ids;
    }

}
