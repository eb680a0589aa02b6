package ru.cyvino.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.table.TasksTable;

@RunWith(RobolectricTestRunner.class)
public class ProjectContentProviderTest {

    @Test
    public void taskRowWrittenThroughTheProviderIsReadBack() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(TasksTable.COLUMN_ID, 42L);
        values.put(TasksTable.COLUMN_PROJECT_ID, 7L);
        values.put(TasksTable.COLUMN_PROJECT_TITLE, "Project");
        values.put(TasksTable.COLUMN_TITLE, "Task");
        values.put(TasksTable.COLUMN_CREATED_AT, 1000L);
        resolver.insert(ProjectContentProvider.TASKS_CONTENT_URI, values);

        Cursor cursor = resolver.query(ProjectContentProvider.TASKS_CONTENT_URI, null,
                TasksTable.COLUMN_ID + " = ?", new String[]{"42"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Project", cursor.getString(cursor.getColumnIndexOrThrow(TasksTable.COLUMN_PROJECT_TITLE)));
        cursor.close();
    }
}
