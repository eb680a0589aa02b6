/*
 * Records media files attached to a report, each as a row holding a report id and a file path.
 * Static helpers load rows by id or by report id, check whether a path is already recorded and
 * delete by path. Deletion removes the file from storage if it exists, then every row with that
 * path. Objects are only built from cursor rows, and JSON input is ignored.
 */
package ru.cyvino.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.table.MediaTable;

public class Media extends DBObject {
    private long id;
    private long reportId;
    private String path;


    public Media(Context context, Cursor cursor) {
        super(context, cursor);
    }

    // Загружаем медиа по id
    public static Media loadById(Context context, long id) {
        // Returns null when no row has this id.
        Cursor cursor = context.getContentResolver().query(ProjectContentProvider.MEDIA_CONTENT_URI,
                MediaTable.ALL_COLUMNS, "_id=?",
                new String[] {String.valueOf(id)}, null);

        Media media = null;
        if (cursor.moveToFirst()) {
            media = new Media(context, cursor);
        }

        cursor.close();
        return media;
    }

    // Загружаем все медиа для конкретного отчета
    public static List<Media> loadByReportId(Context context, long reportId) {
        List<Media> mediaContent = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(ProjectContentProvider.MEDIA_CONTENT_URI,
                MediaTable.ALL_COLUMNS, "report_id=?",
                new String[] {String.valueOf(reportId)}, null);

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Media media = new Media(context, cursor);
            // contains relies on equals as defined for Media, so only objects that compare equal
            // to one already in the list are skipped.
            if(! mediaContent.contains(media)) {
                mediaContent.add(media);
            }
        }

        cursor.close();

        return mediaContent;
    }

    /**
     * Returns true when at least one row has exactly this path.
     */
    public static boolean existPath(Context context, String path) {
        boolean exist = false;

        Cursor cursor = context.getContentResolver().query(ProjectContentProvider.MEDIA_CONTENT_URI,
                MediaTable.ALL_COLUMNS, "path=?",
                new String[] {path}, null);

        if (cursor.moveToFirst()) {
            exist = true;
        }
        cursor.close();

        return exist;
    }

    /**
     * The file is deleted only if it exists, and delete's result is ignored. The rows are removed
     * by path either way, including rows that belong to other reports.
     */
    public static void removeByPath(Context context, String path) {
        File file = new File(path);
        if(file.exists()) {
            file.delete();
        }
        context.getContentResolver().delete(ProjectContentProvider.MEDIA_CONTENT_URI,
                "path=?",
                new String[]{path});
    }

    /**
     * Rows are matched by this object's path, not by its id, so every other row with the same path
     * is deleted too.
     */
    public void removeMedia() {
        File file = new File(path);
        if(file.exists()) {
            file.delete();
        }
        mContext.getContentResolver().delete(ProjectContentProvider.MEDIA_CONTENT_URI,
                "path=?",
                new String[]{path});
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // id is not written here; it is read back from _id in fillWithCursor.
        values.put("report_id", reportId);
        values.put("path", path);

        return values;
    }

    @Override
    public Uri getDBContentUri() {
        return ProjectContentProvider.MEDIA_CONTENT_URI;
    }

    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        //media из JSON не получаем
    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        reportId = cursor.getLong(cursor.getColumnIndexOrThrow("report_id"));
        path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
