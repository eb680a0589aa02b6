/*
 * Stores a task's reservation terms: report counts, whether the worker may cancel, and a start and
 * stop window with flags for working outside it. Values come either from server JSON, with the
 * task id passed in separately, or from a row of the reservations table, and getContentValues
 * writes them back. Booleans are stored as 1 or 0 integers, and canBeCancelled stays that integer
 * in memory as well.
 */
package ru.cyvino.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.table.ReservationTable;

public class Reservation extends DBObject {

    public long id, taskId, startDate, endDate;
    public int canBeCancelled, reportsCount, reportsPerWorker;
    public boolean canStartBeforeStartDate, canContinueAfterEndDate;


    protected Reservation(Context context) {
        super(context);
    }


    /**
     * taskId is set after the base constructor because fillWithJSON does not read it from the
     * JSON.
     */
    public Reservation(Context context, JSONObject json, long taskId) throws JSONException {
        super(context, json);
        this.taskId = taskId;
    }


    protected Reservation(Context context, Cursor cursor) {
        super(context, cursor);
    }


    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("task_id", taskId);
        values.put("canbecancelled", canBeCancelled);
        values.put("reports_count", reportsCount);
        values.put("reports_per_worker", reportsPerWorker);
        values.put("startdate", startDate);
        // Booleans are stored as 1 or 0, and fillWithCursor reads any non-zero value as true.
        values.put("canstartbefore", canStartBeforeStartDate ? 1 : 0);
        values.put("enddate", endDate);
        values.put("cancontinueafter", canContinueAfterEndDate ? 1 : 0);
        return values;
    }


    @Override
    public Uri getDBContentUri() {
        return ProjectContentProvider.RESERVATIONS_CONTENT_URI;
    }


    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        id = json.optLong("id");
        reportsCount = json.optInt("reports_count");
        reportsPerWorker = json.optInt("reports_per_worker");
        // rejectable_by_worker true becomes 1; false or absent becomes 0.
        canBeCancelled = json.optBoolean("rejectable_by_worker") ? 1 : 0;
        // Missing dates default to 0, while both allow flags default to true when absent.
        startDate = json.optLong("start_date", 0);
        endDate = json.optLong("stop_date", 0);
        canStartBeforeStartDate = json.optBoolean("allow_start_before_start_date", true);
        canContinueAfterEndDate = json.optBoolean("allow_start_after_stop_date", true);
    }


    /**
     * If several rows share the task id, sorting by _id DESC returns the one with the highest _id;
     * null is returned when none exist.
     */
    public static Reservation loadByTaskId(Context context, long taskid) {
        Reservation reservation = null;
        Cursor cursor = context.getContentResolver().query(
                ProjectContentProvider.RESERVATIONS_CONTENT_URI,
                ReservationTable.ALL_COLUMNS,
                "task_id=?", new String[]{String.valueOf(taskid)},
                "_id DESC");
        if (cursor.moveToFirst()) {
            reservation = new Reservation(context, cursor);
        }
        cursor.close();
        return reservation;
    }


    @Override
    protected void fillWithCursor(Cursor cursor) {
        // Fill fields from cursor
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        taskId = cursor.getLong(cursor.getColumnIndexOrThrow("task_id"));
        reportsCount = cursor.getInt(cursor.getColumnIndexOrThrow("reports_count"));
        canBeCancelled = cursor.getInt(cursor.getColumnIndexOrThrow("canbecancelled"));
        reportsPerWorker = cursor.getInt(cursor.getColumnIndexOrThrow("reports_per_worker"));
        startDate = cursor.getLong(cursor.getColumnIndexOrThrow("startdate"));
        endDate = cursor.getLong(cursor.getColumnIndexOrThrow("enddate"));
        canStartBeforeStartDate = cursor.getInt(cursor.getColumnIndexOrThrow("canstartbefore")) != 0;
        canContinueAfterEndDate = cursor.getInt(cursor.getColumnIndexOrThrow("cancontinueafter")) != 0;
    }


    /**
     * Removes every reservation row for the task, not only the latest one.
     */
    public static void delete(Context context, long taskId) {
        context.getContentResolver().delete(
                ProjectContentProvider.RESERVATIONS_CONTENT_URI,
                "task_id=?", new String[]{"" + taskId});
    }

}
