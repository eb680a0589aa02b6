package ru.cyvino.activity.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.cyvino.JobTest;
import ru.cyvino.R;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.activity.map.GoogleMapActivity;
import ru.cyvino.activity.map.YandexMapActivity;
import ru.cyvino.database.model.Reservation;
import ru.cyvino.fragment.menu.lists.TaskListJobsTest;
import ru.cyvino.project.TaskFlowActivity;

/**
 * Task details as the lists and maps open them: the task, reserving and releasing it, why it
 * can't start, starting and continuing its reports, and the full map of its place.
 */
public class TaskDetailJobsTest extends JobTest {

    @Test
    public void detailsFromTheListShowTheTaskAndReserveAndReleaseChangeItsState() throws Exception {
        MenuActivity menu = loginAndSync(104);
        TaskListJobsTest.waitUntilRows(menu, R.id.taskgroup_title, "Выкладка", "Обходы");
        TaskListJobsTest.click(menu, "Обходы");
        TaskListJobsTest.waitUntilRows(menu, TaskListJobsTest.TASK_TITLE, "Обход района у парка", "Опрос покупателей");
        TaskListJobsTest.click(menu, "Обход района у парка");
        final TaskDetailActivity detail = next(menu, TaskDetailActivity.class);
        assertEquals("Обход района у парка", text(detail, R.id.task_title));
        assertTrue(text(detail, R.id.task_info), text(detail, R.id.task_info).contains("Оплата: 500 ₽"));
        assertEquals("Отметьте все киоски в районе.", text(detail, R.id.task_description));
        assertFalse(detail.findViewById(R.id.task_start).isShown());

        reserve(detail);
        assertTrue(detail.findViewById(R.id.task_start).isShown());
        assertFalse(detail.findViewById(R.id.task_reserve).isShown());
        assertTrue(reservedOnServer().contains(102L));

        detail.findViewById(R.id.task_unreserve).performClick();
        waitUntilShown(detail, R.id.task_reserve);
        assertFalse(detail.findViewById(R.id.task_start).isShown());
        assertFalse(reservedOnServer().contains(102L));
    }

    @Test
    public void startOpensTheFlowOnANewReportAndContinueOnTheWorkingOne() throws Exception {
        loginAndSync(101);
        TaskDetailActivity detail = openTask(101);
        assertFalse(detail.findViewById(R.id.task_continue).isShown());
        detail.findViewById(R.id.task_start).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(TaskFlowActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isNew", false));
        assertEquals("t101-s1", started.getStringExtra("scenario_id"));
        long reportId = started.getLongExtra("report_id", 0);
        assertNotEquals(0, reportId);

        detail = openTask(101);
        detail.findViewById(R.id.task_continue).performClick();
        started = shadowOf(detail).getNextStartedActivity();
        assertEquals(TaskFlowActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("isNew", true));
        assertEquals(reportId, started.getLongExtra("report_id", 0));
    }

    @Test
    public void aTaskOutsideItsDatesOrAtItsReportMaximumSaysWhyItCannotStart() throws Exception {
        MenuActivity menu = loginAndSync(104);
        // Task 104's reservations start in two days, without an early start.
        assertCannotStart(reserve(openTask(104)), "Начать можно не раньше ");

        // Task 105, open among the available tasks without a place, has reservations that ended.
        tapDrawer(menu, R.id.slidingAvailableTasks);
        menu.mFragment.getView().findViewById(R.id.secondTab).performClick();
        TaskListJobsTest.waitUntilRows(menu, R.id.taskTitle, "Опрос о прошедшей акции", "Опрос покупателей (1)", "Опрос покупателей (2)");
        ((ListView) menu.mFragment.getView().findViewById(android.R.id.list)).setSelection(0);
        ShadowLooper.idleMainLooper();
        TaskListJobsTest.click(menu, "Опрос о прошедшей акции");
        assertCannotStart(reserve(next(menu, TaskDetailActivity.class)), "Срок выполнения истёк ");

        Reservation reservation = Reservation.loadByTaskId(app, 101);
        reservation.reportsCount = reservation.reportsPerWorker;
        reservation.saveToDB();
        assertCannotStart(openTask(101), app.getString(R.string.task_reports_maximum));
    }

    @Test
    public void theSmallMapOpensTheFullMapOfTheTask() throws Exception {
        loginAndSync(101);
        TaskDetailActivity detail = openTask(101);
        ViewGroup preview = (ViewGroup) detail.findViewById(R.id.task_map);
        assertTrue(preview.isShown());
        preview.getChildAt(0).performClick();
        YandexMapActivity yandex = next(detail, YandexMapActivity.class);
        assertFalse(yandex.isFinishing());
        assertEquals(101, yandex.getIntent().getLongExtra("task_id", 0));

        app.getSharedPreferences("lastuserprefs", Context.MODE_PRIVATE).edit().putString("map_preference", "google").commit();
        detail = openTask(101);
        detail.findViewById(R.id.task_map).performClick();
        final GoogleMapActivity google = next(detail, GoogleMapActivity.class);
        assertEquals(101, google.getIntent().getLongExtra("task_id", 0));
        waitUntil("the task's marker is on the map", new Callable<Boolean>() {
            public Boolean call() {
                return views(google.findViewById(R.id.google_map_layout), TextView.class) == 1;
            }
        });
    }

    @Test
    public void reservingOutOfReachSaysTheServerFailed() throws Exception {
        loginAndSync(104);
        TaskDetailActivity detail = openTask(102);
        unreachable();
        detail.findViewById(R.id.task_reserve).performClick();
        waitUntil("the failure is told", new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.server_error_occured).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(detail.findViewById(R.id.task_reserve).isShown());
        assertFalse(detail.findViewById(R.id.task_start).isShown());
    }

    // -------------------- helpers --------------------

    private static void assertCannotStart(TaskDetailActivity detail, String why) {
        assertTrue(text(detail, R.id.task_state), text(detail, R.id.task_state).startsWith(why));
        assertTrue(detail.findViewById(R.id.task_state).isShown());
        assertFalse(detail.findViewById(R.id.task_start).isShown());
    }

    /** Reserves the task from its details and waits for the reservation's answer. */
    private static TaskDetailActivity reserve(TaskDetailActivity detail) throws Exception {
        detail.findViewById(R.id.task_reserve).performClick();
        waitUntilShown(detail, R.id.task_unreserve);
        return detail;
    }

    private static String text(TaskDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static void waitUntilShown(final TaskDetailActivity detail, final int id) throws Exception {
        waitUntil("the button shows", new Callable<Boolean>() {
            public Boolean call() {
                return detail.findViewById(id).isShown();
            }
        });
    }

    private static int views(View view, Class<?> type) {
        int count = type.isInstance(view) ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += views(((ViewGroup) view).getChildAt(i), type);
        }
        return count;
    }

    /** The ids of the tasks that the server keeps reserved for the logged-in user. */
    private List<Long> reservedOnServer() throws Exception {
        JSONArray tasks = fromServer("/tasks/reserved").getJSONArray("tasks");
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < tasks.length(); i++) {
            ids.add(tasks.getJSONObject(i).getLong("id"));
        }
        return ids;
    }
}
