package ru.cyvino.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import ru.cyvino.JobTest;
import ru.cyvino.R;
import ru.cyvino.activity.SelectDropActivity;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerPhoto;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.geolocation.SingleLocationService;
import ru.cyvino.utils.DatabaseUtils;

/**
 * Running a task's scenario in TaskFlowActivity: steps, logic, troubles, hints, the finish screen.
 * Task 101 has the data file's full scenario (a reach-place step first), task 103 the short one.
 */
public class TaskFlowJobsTest extends JobTest {

    private TaskDetailActivity detail;

    @Test
    public void scenarioRunsStepByStepAndKeepsItsAnswers() throws Exception {
        TaskFlowActivity flow = startReport(101);
        assertEquals("Шаг 1", title(flow));
        locate(55.7650, 37.6056);
        tapNext(flow);

        assertEquals("Шаг 2", title(flow));
        assertEquals(2, ((ProgressBar) flow.findViewById(R.id.stepProgress)).getProgress());
        type(flow, "Иван", "Пётр");
        tap(flow, "Вторая");
        tapNext(flow);
        assertEquals("a required field is empty", "Шаг 2", title(flow));
        answer(flow, "invalidNext", AlertDialog.BUTTON_NEGATIVE);
        type(flow, "Сколько полок (до 20)", "3");
        tapNext(flow);

        assertEquals("Шаг 3", title(flow));
        tapBack(flow);
        assertEquals("Шаг 2", title(flow));
        assertEquals("Пётр", ((TextView) find(flow, "Иван")).getText().toString());
        tapNext(flow);
        photo(flow);
        tapNext(flow);
        assertEquals("the logic step passes on when the shelves are not zero", "Шаг 5", title(flow));
        assertEquals("Пётр", stored(flow, "t101-e4"));

        // Leaving the flow and continuing the report from the task's details
        shadowOf(flow).clickMenuItem(android.R.id.home);
        answer(flow, "leave", AlertDialog.BUTTON_POSITIVE);
        assertTrue(flow.isFinishing());
        detail = openTask(101);
        detail.findViewById(R.id.task_continue).performClick();
        flow = next(detail, TaskFlowActivity.class);
        assertEquals("Шаг 5", title(flow));
        tapNext(flow);
        assertEquals("Шаг 6", title(flow));
        tapBack(flow);
        tapBack(flow);
        assertEquals("back passes over the logic step", "Шаг 3", title(flow));
        tapBack(flow);
        assertEquals("3", ((TextView) find(flow, "Сколько полок (до 20)")).getText().toString());
        tapNext(flow);
        tapNext(flow);
        tapNext(flow);
        tapNext(flow);
        assertTrue(find(flow, flow.getString(R.string.upload_now)).isShown());
        assertEquals(6, ((ProgressBar) flow.findViewById(R.id.stepProgress)).getProgress());
    }

    @Test
    public void reachPlaceOutsideTheRadiusShowsTheWrongPlace() throws Exception {
        TaskFlowActivity flow = startReport(101);
        locate(55.7000, 37.6000);
        assertEquals(flow.getString(R.string.wrong_place_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, flow.findViewById(R.id.reachplace_warning).getVisibility());
        tapNext(flow);
        assertEquals("Шаг 1", title(flow));
        assertEquals(flow.getString(R.string.dialog_reachplace_invalid_message), message(flow, "invalidNext"));
    }

    @Test
    public void logicStepsAndBlocksJumpOverSteps() throws Exception {
        TaskFlowActivity flow = startReport(101);
        locate(55.7650, 37.6056);
        tapNext(flow);
        type(flow, "Иван", "Пётр");
        type(flow, "Сколько полок (до 20)", "0");
        tap(flow, "Вторая");
        tap(flow, "Да");
        tapNext(flow);
        photo(flow);
        tapNext(flow);
        // No shelves: the logic step jumps to step 6, whose "before" block (price tags in place)
        // jumps on to the finish.
        assertTrue(find(flow, flow.getString(R.string.upload_now)).isShown());
        tapBack(flow);
        assertEquals("Шаг 3", title(flow));

        tapBack(flow);
        type(flow, "Сколько полок (до 20)", "3");
        flow.findViewById(R.id.selected_text).performClick();
        SelectDropActivity select = next(flow, SelectDropActivity.class);
        find(select.findViewById(R.id.select_root), "Пустая").performClick();
        tapNext(flow);
        tapNext(flow);
        assertEquals("Шаг 5", title(flow));
        // An empty shelf: step 5's "after" block jumps to the finish.
        tapNext(flow);
        assertTrue(find(flow, flow.getString(R.string.upload_now)).isShown());
    }

    @Test
    public void troubleFinishesTheReportWithTheTroubleAnswers() throws Exception {
        TaskFlowActivity flow = startReport(101);
        locate(55.7650, 37.6056);
        tapNext(flow);
        tapNext(flow);
        answer(flow, "invalidNext", AlertDialog.BUTTON_POSITIVE);
        assertEquals(flow.getString(R.string.trouble_activity_title), title(flow));
        type(flow, "Почему нет доступа к полке", "Полку загородили");
        flow.findViewById(R.id.trouble_finish).performClick();
        ShadowLooper.idleMainLooper();
        find(flow, flow.getString(R.string.upload_now)).performClick();
        waitUntil("the report is uploaded", uploaded(flow));
        assertTrue(server.reports().get(0).get("answers").toString().contains("Полку загородили"));
    }

    @Test
    public void stepHelpOpensTheStepHint() throws Exception {
        TaskFlowActivity flow = startReport(101);
        ShadowLooper.idleMainLooper();
        assertNull("a step without a hint has no help", flow.findViewById(R.id.help_menu_item));
        locate(55.7650, 37.6056);
        tapNext(flow);
        type(flow, "Иван", "Пётр");
        type(flow, "Сколько полок (до 20)", "3");
        tap(flow, "Вторая");
        tapNext(flow);
        flow.findViewById(R.id.help_menu_item).performClick();
        HintActivity hint = next(flow, HintActivity.class);
        assertEquals("Фото", hint.getSupportActionBar().getTitle());
        assertTrue(shadowOf(hint.<WebView>findViewById(R.id.hint_webview)).getLastLoadDataWithBaseURL()
                .data.contains("Снимайте полку целиком"));
    }

    @Test
    public void aStepHintMissingFromTheScenarioShowsTheDefaultPage() throws Exception {
        TaskFlowActivity flow = startShort();
        ShadowLooper.idleMainLooper();
        flow.findViewById(R.id.help_menu_item).performClick();
        HintActivity hint = next(flow, HintActivity.class);
        assertEquals("file:///android_asset/default_hint.htm",
                shadowOf(hint.<WebView>findViewById(R.id.hint_webview)).getLastLoadedUrl());
    }

    @Test
    public void uploadNowSendsTheReportAndRemovesIt() throws Exception {
        TaskFlowActivity flow = finishShort("Полка пуста");
        find(flow, flow.getString(R.string.upload_now)).performClick();
        waitUntil("the report is uploaded", uploaded(flow));
        assertTrue(server.reports().get(0).get("answers").toString().contains("Полка пуста"));
        answer(flow, "reporter_success", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
        assertTrue(DatabaseUtils.getRunningReportsForTask(flow, 103).isEmpty());
    }

    @Test
    public void uploadLaterKeepsTheReportAndLaterAndNewStartsAnother() throws Exception {
        TaskFlowActivity flow = finishShort("Полка пуста");
        long first = TaskFlowActivity.reportId;
        find(flow, flow.getString(R.string.upload_later_and_start_new)).performClick();
        assertTrue(flow.isFinishing());
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
                shadowOf(flow).getResultCode(), null);
        Intent again = shadowOf(detail).getNextStartedActivity();
        assertEquals(TaskFlowActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getLongExtra("report_id", first) != first);

        flow = Robolectric.buildActivity(TaskFlowActivity.class, again).setup().get();
        type(flow, "Что вы увидели", "Полка полна");
        tapNext(flow);
        find(flow, flow.getString(R.string.upload_later)).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(flow).getResultCode());
        assertEquals(2, DatabaseUtils.getRunningReportsForTask(flow, 103).size());
        assertTrue(server.reports().isEmpty());
    }

    @Test
    public void uploadFailureKeepsTheReport() throws Exception {
        final TaskFlowActivity flow = finishShort("Полка пуста");
        server.stop();
        find(flow, flow.getString(R.string.upload_now)).performClick();
        waitUntil("the upload fails", new Callable<Boolean>() {
            public Boolean call() {
                return flow.getSupportFragmentManager().findFragmentByTag("reporter_fail") != null;
            }
        });
        assertEquals(1, DatabaseUtils.getRunningReportsForTask(flow, 103).size());
        assertFalse(flow.isFinishing());
    }

    @Test
    public void pdfActHoldsTheAnswers() throws Exception {
        TaskFlowActivity flow = startShort();
        locate(55.7650, 37.6056);
        type(flow, "Номер акта", "А-17");
        flow = finish(flow, "Полка пуста");
        find(flow, flow.getString(R.string.form_pdf)).performClick();
        final String formed = flow.getString(R.string.pdf_formed);
        waitUntil("the PDF is written", new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(formed);
            }
        });
        String path = ShadowToast.getTextOfLatestToast().substring(formed.length() + 1);
        PdfReader reader = new PdfReader(path);
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        reader.close();
        assertTrue(text, text.contains("А-17"));
    }

    // -------------------- the way there --------------------

    /** Task 103 is reserved from its details first. */
    private TaskFlowActivity startShort() throws Exception {
        loginAndSync(103);
        detail = openTask(103);
        detail.findViewById(R.id.task_reserve).performClick();
        waitUntil("the task can be started", new Callable<Boolean>() {
            public Boolean call() {
                return detail.findViewById(R.id.task_start).getVisibility() == View.VISIBLE;
            }
        });
        detail.findViewById(R.id.task_start).performClick();
        return next(detail, TaskFlowActivity.class);
    }

    private TaskFlowActivity finishShort(String note) throws Exception {
        return finish(startShort(), note);
    }

    private static TaskFlowActivity finish(TaskFlowActivity flow, String note) {
        type(flow, "Что вы увидели", note);
        tapNext(flow);
        return flow;
    }

    /** The location service, as the app last started it, gets a GPS fix. */
    private void locate(double lat, double lon) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(SingleLocationService.class, startedService(SingleLocationService.class)).create().startCommand(0, 0);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The in-app camera (the element formats' own job) stores its shot in the photo answer of the
     * step shown: step 3 wants one before Next.
     */
    private static void photo(TaskFlowActivity flow) throws Exception {
        File shot = new File(flow.getCacheDir(), "shot.jpg");
        new FileOutputStream(shot).close();
        Element element = flow.getElement("shelf_photo");
        ((AnswerPhoto) Answer.getOrCreateAnswerForElement(flow, element, TaskFlowActivity.reportId))
                .addUri(Uri.fromFile(shot).toString());
    }

    /** The finish screen tells of the upload once the server's answer is handled. */
    private static Callable<Boolean> uploaded(final TaskFlowActivity flow) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return flow.getSupportFragmentManager().findFragmentByTag("reporter_success") != null;
            }
        };
    }

    // -------------------- what the user sees and does --------------------

    private static String title(TaskFlowActivity flow) {
        return flow.getSupportActionBar().getTitle().toString().trim();
    }

    private static void tapNext(TaskFlowActivity flow) {
        flow.findViewById(R.id.step_next).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void tapBack(TaskFlowActivity flow) {
        flow.findViewById(R.id.step_back).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void tap(TaskFlowActivity flow, String text) {
        find(flow, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(TaskFlowActivity flow, String hint, String text) {
        ((TextView) find(flow, hint)).setText(text);
    }

    private static View find(TaskFlowActivity flow, String textOrHint) {
        return find(flow.findViewById(R.id.step_content), textOrHint);
    }

    /** The first shown view under root whose text or hint is the given one. */
    private static View find(View root, String textOrHint) {
        if (root instanceof TextView && root.isShown()) {
            TextView text = (TextView) root;
            if (textOrHint.equals(text.getText().toString()) || textOrHint.equals(String.valueOf(text.getHint()))) {
                return root;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), textOrHint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private static String message(FragmentActivity activity, String tag) {
        return shadowOf(dialog(activity, tag)).getMessage().toString();
    }

    private static void answer(FragmentActivity activity, String tag, int button) {
        dialog(activity, tag).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The value that the answers table holds for the element in the flow's report. */
    private static String stored(Context context, String elementId) {
        Cursor cursor = context.getContentResolver().query(ProjectContentProvider.ANSWERS_CONTENT_URI,
                new String[]{"value"}, "report_id=? AND element_id=?",
                new String[]{String.valueOf(TaskFlowActivity.reportId), elementId}, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }
}
