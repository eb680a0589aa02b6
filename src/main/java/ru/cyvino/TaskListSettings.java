/*
 * Static accessors for list paging, location, refresh timing, report counters and a list of task
 * ids, all kept in the "tasksSettings" preferences file. Each getter opens the file and returns a
 * default when its key is absent. Each setter writes one or two keys and commits synchronously.
 * Geo and non-geo lists have separate page numbers and has-more flags. The two refresh checks pair
 * with the mark methods, which record the current time.
 */
package ru.cyvino;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class TaskListSettings {

    /**
     * Every method here shares this preferences file, and clear wipes all of it.
     */
    private static final String FILENAME = "tasksSettings";

    /**
     * Returns 0 when no coordinates were ever saved; setCoords is the only writer.
     */
    public static float getLat(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        return settings.getFloat("lat", 0f);
    }

    public static float getLon(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        return settings.getFloat("lon", 0f);
    }

    /**
     * Page numbers default to 1, so an untouched list starts on its first page.
     */
    public static int getPageGeo(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        return settings.getInt("pageGeo", 1);
    }

    /**
     * Has-more flags default to false until a setter stores another value.
     */
    public static boolean hasMoreGeo(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        return settings.getBoolean("moreGeo", false);
    }

    public static int getPageNogeo(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        return settings.getInt("pageNogeo", 1);
    }

    public static boolean hasMoreNogeo(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        return settings.getBoolean("moreNogeo", false);
    }

    /**
     * True once more than 30 minutes (30 * 60 * 1000 = 1,800,000 ms) have passed since markAccess.
     * With no stored time, lastAccess is 0, so the first call returns true.
     */
    public static boolean timeToRefresh(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        long lastAccess = settings.getLong("lastAccess", 0);
        return (((System.currentTimeMillis() - lastAccess) > (30 * 60 * 1000)));
    }

    public static void markAccess(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("lastAccess", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Same 30-minute rule as timeToRefresh, but with its own timestamp key, so list and report
     * refreshes are tracked separately.
     */
    public static boolean timeToRefreshReports(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        long lastAccess = settings.getLong("lastReportAccess", 0);
        return (((System.currentTimeMillis() - lastAccess) > (30 * 60 * 1000)));
    }

    public static void markReportAccess(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("lastReportAccess", System.currentTimeMillis());
        editor.commit();
    }


    /**
     * Both coordinates are written in one commit, so they change together.
     */
    public static void setCoords(Context context, float lat, float lon){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("lat", lat);
        editor.putFloat("lon", lon);
        editor.commit();
    }

    public static void setPageGeo(Context context, int pageGeo){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("pageGeo", pageGeo);
        editor.commit();
    }

    public static void setMoreGeo(Context context, boolean moreGeo){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("moreGeo", moreGeo);
        editor.commit();
    }

    public static void setPageNogeo(Context context, int pageNogeo){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("pageNogeo", pageNogeo);
        editor.commit();
    }

    public static void setMoreNogeo(Context context, boolean moreNogeo){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("moreNogeo", moreNogeo);
        editor.commit();
    }

    /**
     * Removes every key in the file. Pages return to 1, flags to false, timestamps to 0 (so both
     * refresh checks become true), counters to 0, and the task id list to empty.
     */
    public static void clear(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    public static int getUnwatchedReports(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        return settings.getInt("unwatchedReports", 0);
    }

    /**
     * Reads the current count (0 if absent), adds one and stores it; for example, 4 becomes 5.
     */
    public static void incrementUnwatchedReports(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        int unwatchedReports = settings.getInt("unwatchedReports", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("unwatchedReports", ++unwatchedReports);
        editor.commit();
    }

    /**
     * Resets only the unwatched count; checkedReports keeps its value.
     */
    public static void clearUnwatchedReports(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("unwatchedReports", 0);
        editor.commit();
    }

    public static void setCheckedReports(Context context, int count){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("checkedReports", count);
        editor.commit();
    }

    public static int getCheckedReports(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        return settings.getInt("checkedReports", 0);
    }

    /**
     * Joins ids with ';' and no trailing separator; for example, [3, 17, 42] becomes "3;17;42",
     * and an empty list stores an empty string. Each call replaces the whole stored value.
     */
    public static void setTasksWithResult(Context context, List<Long> twr){
        String resultString = "";

        for(long taskId : twr){
            resultString = resultString + ((resultString == "") ? "" + taskId : (";" + taskId));
        }

        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("twr", resultString);
        editor.commit();
    }

    /**
     * Splits the stored text on ';' and parses each non-empty piece, so "3;17" gives [3, 17]. The
     * default "" splits to a single empty piece, which is skipped, giving an empty list. A
     * non-numeric piece makes Long.parseLong throw NumberFormatException.
     */
    public static List<Long> getTasksWithResult(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);

        String twrString = settings.getString("twr", "");

        String[] twr_s = twrString.split(";");

        List<Long> result = new ArrayList<Long>();

        for(String t : twr_s){
            if(!t.equals("")) {
                result.add(Long.parseLong(t));
            }
        }

        return result;
    }
}
