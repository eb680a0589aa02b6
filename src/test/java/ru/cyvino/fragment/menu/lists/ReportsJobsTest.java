package ru.cyvino.fragment.menu.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import ru.cyvino.JobTest;
import ru.cyvino.R;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.activity.PictureViewActivity;
import ru.cyvino.activity.details.ReportDetailActivity;
import ru.cyvino.activity.details.TaskDetailActivity;

/**
 * The drawer's reports list and the details of a report. The stand-in's user has sixteen reports
 * on the server, the newest accepted with a comment and a photo, the one before rejected.
 */
public class ReportsJobsTest extends JobTest {

    /** The reports list from the drawer, once it holds the given number of rows and its footer. */
    private static ListView openReports(MenuActivity menu, final int rows) throws Exception {
        tapDrawer(menu, R.id.slidingReadyReport);
        final ListView list = (ListView) ((ReportsFragment) menu.mFragment).list.findViewById(android.R.id.list);
        waitForRows(list, rows);
        return list;
    }

    private static void waitForRows(final ListView list, final int rows) throws Exception {
        waitUntil("the list shows " + rows + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == rows + 1;
            }
        });
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void reportsListShowsWorkingAndReadyReportsPagedByFifteen() throws Exception {
        MenuActivity menu = loginAndSync(101);
        openTask(101).findViewById(R.id.task_start).performClick();
        // In progress: a title and task 101; then a title and the first page of ready reports.
        ListView list = openReports(menu, 2 + 1 + 15);
        assertEquals(menu.getString(R.string.reportsinprogress), text(row(list, 0), R.id.separatortext));
        View working = row(list, 1);
        assertEquals("Выкладка: Тверская, 7", text(working, R.id.reportTitle));
        assertEquals(menu.getString(R.string.completedreports), text(row(list, 2), R.id.separatortext));
        View newest = row(list, 3);
        assertEquals("Обход района у парка", text(newest, R.id.reportTitle));
        assertEquals(menu.getString(R.string.report_status_accepted), text(newest, R.id.reportStatusTEXT));

        list.setSelection(list.getAdapter().getCount() - 1);
        waitForRows(list, 2 + 1 + 16);

        working.findViewById(R.id.rootContainer).performClick();
        TaskDetailActivity task = next(menu, TaskDetailActivity.class);
        assertEquals(101, task.getIntent().getLongExtra("task_id", 0));
        assertEquals(View.VISIBLE, task.findViewById(R.id.task_continue).getVisibility());
        newest.findViewById(R.id.rootContainer).performClick();
        Intent details = shadowOf(menu).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), details.getComponent().getClassName());
    }

    @Test
    public void reportsListKeepsItsRowsWhenTheServerCannotBeReached() throws Exception {
        MenuActivity menu = login();
        final ListView list = openReports(menu, 15);
        server.stop();
        final int shown = ShadowToast.shownToastCount();
        // Pulled down from its top.
        View pulled = (View) list.getParent();
        long now = SystemClock.uptimeMillis();
        pulled.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pulled.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 100, 400, 0));
        waitUntil("the failure is shown", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > shown;
            }
        });
        assertEquals(menu.getString(R.string.failed_to_load_reports), ShadowToast.getTextOfLatestToast());
        assertEquals(15 + 1, list.getAdapter().getCount());
    }

    /** The details of the report in the given row of the list. */
    private ReportDetailActivity openDetails(MenuActivity menu, int position) throws Exception {
        ListView list = openReports(menu, 15);
        row(list, position).findViewById(R.id.rootContainer).performClick();
        return next(menu, ReportDetailActivity.class);
    }

    @Test
    public void reportDetailsShowTheServersAnswersAndOpenTheirPhotos() throws Exception {
        ReportDetailActivity detail = openDetails(login(), 0);
        View screen = detail.getWindow().getDecorView();
        assertEquals(detail.getString(R.string.report_status_accepted), text(screen, R.id.reportStatusTEXT));
        assertEquals(detail.getString(R.string.repid) + " 316", text(screen, R.id.report_id));
        assertEquals("500", text(screen, R.id.costText));
        assertEquals("3", text(screen, R.id.ratingText));
        assertEquals("Спасибо, всё чётко", text(screen, R.id.commentText));
        assertEquals(View.GONE, screen.findViewById(R.id.reasonText).getVisibility());

        final RecyclerView answers = (RecyclerView) detail.findViewById(R.id.answerslist);
        waitUntil("the photo is loaded", new Callable<Boolean>() {
            public Boolean call() {
                View photos = answers.getChildCount() < 2 ? null : answers.getChildAt(1).findViewById(R.id.photolist);
                return photos != null && ((ViewGroup) photos).getChildCount() == 1
                        && ((ViewGroup) photos).getChildAt(0).getTag() != null;
            }
        });
        assertEquals("Наблюдение", text(answers.getChildAt(0), R.id.question));
        assertEquals("Киоски на месте", text(answers.getChildAt(0), R.id.textanswer));
        assertEquals("Фото", text(answers.getChildAt(1), R.id.question));
        ((ViewGroup) answers.getChildAt(1).findViewById(R.id.photolist)).getChildAt(0).performClick();
        Intent picture = shadowOf(detail).getNextStartedActivity();
        assertEquals(PictureViewActivity.class.getName(), picture.getComponent().getClassName());
        assertTrue(new File(picture.getStringExtra("path")).isFile());

        screen.findViewById(R.id.taskButton).performClick();
        TaskDetailActivity task = next(detail, TaskDetailActivity.class);
        assertEquals(102, task.getIntent().getLongExtra("task_id", 0));
        assertEquals("Обход района у парка", text(task.getWindow().getDecorView(), R.id.task_title));
        assertEquals(View.GONE, task.findViewById(R.id.task_reserve).getVisibility());
    }

    @Test
    public void rejectedReportShowsItsReasonAndNoComment() throws Exception {
        View screen = openDetails(login(), 1).getWindow().getDecorView();
        assertEquals(screen.getContext().getString(R.string.report_status_rejected), text(screen, R.id.reportStatusTEXT));
        assertEquals("Фото размыто", text(screen, R.id.reasonText));
        assertEquals(View.GONE, screen.findViewById(R.id.commentText).getVisibility());
    }
}
