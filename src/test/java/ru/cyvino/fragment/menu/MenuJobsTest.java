package ru.cyvino.fragment.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.cyvino.JobTest;
import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.activity.AccountJobsTest;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.activity.WithdrawalsListActivity;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.barcode.BarcodeActivity;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.dialog.ErrorDialogFragment;
import ru.cyvino.project.TaskFlowActivity;
import ru.cyvino.project.TaskFlowManager;
import ru.cyvino.utils.DatabaseUtils;

/**
 * The drawer's sync, profile, payments, settings and help screens of MenuActivity.
 */
public class MenuJobsTest extends JobTest {

    private static String text(MenuActivity menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    /** A report of task 103 that has passed its last step and was kept to upload later. */
    private void finishReportForLater() throws Exception {
        final TaskDetailActivity detail = openTask(103);
        detail.findViewById(R.id.task_reserve).performClick();
        waitUntil("task 103 can start", new Callable<Boolean>() {
            public Boolean call() {
                return detail.findViewById(R.id.task_start).getVisibility() == View.VISIBLE;
            }
        });
        detail.findViewById(R.id.task_start).performClick();
        TaskFlowActivity flow = next(detail, TaskFlowActivity.class);
        for (View view : flow.findViewById(R.id.step_content).getTouchables()) {
            if (view instanceof EditText) {
                ((EditText) view).setText("Всё на месте");
            }
        }
        flow.findViewById(R.id.step_next).performClick();
        ShadowLooper.idleMainLooper();
        flow.findViewById(R.id.upload_later_btn).performClick();
    }

    private void waitForSyncEnd(final MenuActivity menu) throws Exception {
        waitUntil("the sync ends", new Callable<Boolean>() {
            public Boolean call() {
                return menu.findViewById(R.id.cancel_sync).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void syncUploadsFinishedReportsThenBringsDownTasksReportsAndProfile() throws Exception {
        MenuActivity menu = loginAndSync(103);
        finishReportForLater();
        tapDrawer(menu, R.id.slidingSynhronization);
        menu.findViewById(R.id.sync_button).performClick();
        waitForSyncEnd(menu);

        assertEquals(1, server.reports().size());
        Map<String, Object> uploaded = server.reports().get(0);
        assertEquals(103L, uploaded.get("task_id"));
        assertTrue(DatabaseUtils.getAllWorkingReports(menu).isEmpty());
        // The server's first page of reports, the uploaded one among them.
        Cursor reports = menu.getContentResolver().query(ProjectContentProvider.REPORTS_CONTENT_URI, null,
                "server_id=? AND status=?", new String[]{String.valueOf(uploaded.get("id")), "PENDING"}, null);
        assertEquals(1, reports.getCount());
        reports.close();
        String log = text(menu, R.id.sync_log);
        assertTrue(log, log.contains(menu.getString(R.string.report_upload_sync, 103, 1, 1)));
        assertTrue(log, log.contains(menu.getString(R.string.sync_profile)));
        assertTrue(log, log.contains(menu.getString(R.string.sync_success)));
        assertTrue(User.getInstance().getLastSuccessfulSync(menu) > 0);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.last_successful_sync_text).getVisibility());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.sync_success), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void syncHoldsBackUnfinishedReportsAndCancelStopsIt() throws Exception {
        MenuActivity menu = loginAndSync(101);
        openTask(101).findViewById(R.id.task_start).performClick();
        tapDrawer(menu, R.id.slidingSynhronization);
        menu.findViewById(R.id.sync_button).performClick();
        menu.findViewById(R.id.cancel_sync).performClick();
        // A new sync waits for the answer to the cancelled one's request.
        assertFalse(menu.findViewById(R.id.sync_button).isEnabled());
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }

        String log = text(menu, R.id.sync_log);
        assertTrue(log, log.contains(menu.getString(R.string.unfinished_reports, "101")));
        assertTrue(log, log.contains(menu.getString(R.string.sync_cancelled)));
        assertFalse(log, log.contains(menu.getString(R.string.sync_finished_reports)));
        assertTrue(server.reports().isEmpty());
        assertEquals(0, User.getInstance().getLastSuccessfulSync(menu));
        assertTrue(menu.findViewById(R.id.sync_button).isEnabled());
    }

    @Test
    public void syncWithoutConnectionSaysSo() throws Exception {
        MenuActivity menu = loginAndSync(103);
        tapDrawer(menu, R.id.slidingSynhronization);
        server.stop();
        menu.findViewById(R.id.sync_button).performClick();
        waitForSyncEnd(menu);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.no_connection), shadowOf(alert).getTitle().toString());
        assertEquals(menu.getString(R.string.sync_fail), shadowOf(alert).getMessage().toString());
        assertEquals(0, User.getInstance().getLastSuccessfulSync(menu));
    }

    @Test
    public void thePlayServicesErrorDialogThatTheSystemReCreatesShowsNothing() throws Exception {
        MenuActivity menu = login();
        // As MenuActivity shows it on a device without Play services.
        ErrorDialogFragment error = new ErrorDialogFragment();
        error.setDialog(new Dialog(menu));
        error.show(menu.getSupportFragmentManager(), "Location Updates");
        ShadowLooper.idleMainLooper();
        menu.recreate();
        ShadowLooper.idleMainLooper();
    }

    /** The user as the server keeps it. */
    private JSONObject serverUser() throws Exception {
        return fromServer("/profile").getJSONObject("user");
    }

    private ProfileFragment openProfile(final MenuActivity menu) throws Exception {
        tapDrawer(menu, R.id.slidingUserInfo);
        waitUntil("the profile shows the user", new Callable<Boolean>() {
            public Boolean call() {
                return text(menu, R.id.name_field).equals("Иван Полевой");
            }
        });
        ProfileFragment profile = (ProfileFragment) menu.mFragment;
        shadowOf(menu).clickMenuItem(R.id.edit_user_info);
        return profile;
    }

    @Test
    public void profileShowsTheServersUserAndSavesEdits() throws Exception {
        final MenuActivity menu = login();
        openProfile(menu);
        assertEquals("ivan@example.org", text(menu, R.id.email_field));
        assertEquals("05.03.1990", text(menu, R.id.birthday_field));
        assertEquals("5000", text(menu, R.id.money_field));
        assertEquals("410011000000017", text(menu, R.id.value_field));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.editContainer).getVisibility());
        assertEquals("Полевой", text(menu, R.id.editLastName));

        ((EditText) menu.findViewById(R.id.editFirstName)).setText("Иоанн");
        ((EditText) menu.findViewById(R.id.editEmail)).setText("ioann@example.org");
        menu.findViewById(R.id.saveProfile).performClick();
        waitUntil("the profile shows the saved name", new Callable<Boolean>() {
            public Boolean call() {
                return text(menu, R.id.name_field).equals("Иоанн Полевой");
            }
        });
        assertEquals("ioann@example.org", text(menu, R.id.email_field));
        JSONObject user = serverUser();
        assertEquals("Иоанн", user.getString("first_name"));
        assertEquals("ioann@example.org", user.getString("email"));
        assertEquals("1990-03-05", user.getString("birthday"));
    }

    @Test
    public void profileWithoutABirthdayIsSavedWithoutOne() throws Exception {
        final MenuActivity menu = login();
        assertEquals(200, AccountJobsTest.status(server, "PUT", "/profile", User.getInstance().getUserToken(menu), "user%5Bbirthday%5D="));
        openProfile(menu);
        assertEquals(menu.getString(R.string.not_specified), text(menu, R.id.editBirthday));
        ((EditText) menu.findViewById(R.id.editFirstName)).setText("Иоанн");
        menu.findViewById(R.id.saveProfile).performClick();
        waitUntil("the profile shows the saved name", new Callable<Boolean>() {
            public Boolean call() {
                return text(menu, R.id.name_field).equals("Иоанн Полевой");
            }
        });
        assertEquals("", serverUser().getString("birthday"));
    }

    @Test
    public void profileRefusedByTheServerKeepsTheOldData() throws Exception {
        final MenuActivity menu = login();
        openProfile(menu);
        ((EditText) menu.findViewById(R.id.editFirstName)).setText("Иоанн");
        ((EditText) menu.findViewById(R.id.editEmail)).setText("ioann@");
        menu.findViewById(R.id.saveProfile).performClick();
        waitUntil("the profile leaves the form", new Callable<Boolean>() {
            public Boolean call() {
                return menu.findViewById(R.id.infoContainer).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertEquals("Иван Полевой", text(menu, R.id.name_field));
        assertEquals("Иван", serverUser().getString("first_name"));
    }

    /** Asks to withdraw the amount with the first pay method, as the payments screen shows it. */
    private void withdraw(final MenuActivity menu, String amount) {
        ((EditText) menu.findViewById(R.id.withdraw_amount)).setText(amount);
        menu.findViewById(R.id.withdraw_request_button).performClick();
    }

    /** Waits for the toast that follows those shown so far. */
    private void waitForToast(String what, final int shown) throws Exception {
        waitUntil(what, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > shown;
            }
        });
    }

    @Test
    public void withdrawalWithinTheLimitsLowersTheBalanceOnTheServerAndTheHistoryListsIt() throws Exception {
        MenuActivity menu = login();
        tapDrawer(menu, R.id.slidingPayments);
        assertEquals(menu.getString(R.string.withdraw_hint, 100, 10000, 5000), text(menu, R.id.withdraw_hint));
        RadioButton method = (RadioButton) ((RadioGroup) menu.findViewById(R.id.withdraw_radio)).getChildAt(0);
        assertEquals("yandex (410011000000017)", method.getText().toString());
        assertTrue(method.isChecked());

        int shown = ShadowToast.shownToastCount();
        withdraw(menu, "1500");
        waitForToast("the withdrawal is answered", shown);
        assertEquals(menu.getString(R.string.dialog_withdrawal_success_message), ShadowToast.getTextOfLatestToast());
        assertEquals(3500, serverUser().getInt("current_balance"));
        assertEquals(menu.getString(R.string.withdraw_hint, 100, 10000, 3500), text(menu, R.id.withdraw_hint));

        shadowOf(menu).clickMenuItem(R.id.withdrawals_list_menu_item);
        final WithdrawalsListActivity history = next(menu, WithdrawalsListActivity.class);
        waitUntil("the list shows the withdrawal", new Callable<Boolean>() {
            public Boolean call() {
                return history.findViewById(R.id.withdrawal_amount) != null;
            }
        });
        assertEquals("1500", ((TextView) history.findViewById(R.id.withdrawal_amount)).getText().toString());
        assertEquals("yandex", ((TextView) history.findViewById(R.id.withdrawal_method)).getText().toString());
        assertEquals(history.getString(R.string.withdrawal_pending),
                ((TextView) history.findViewById(R.id.withdrawal_status_text)).getText().toString());
        assertFalse(((TextView) history.findViewById(R.id.withdrawal_date)).getText().toString().isEmpty());

        // Opened again offline: the stored list stays, and the footer tells of the failure.
        server.stop();
        final WithdrawalsListActivity offline = Robolectric.buildActivity(WithdrawalsListActivity.class).setup().get();
        waitUntil("the footer tells of the failure", new Callable<Boolean>() {
            public Boolean call() {
                TextView footer = (TextView) offline.findViewById(R.id.helper_string);
                return footer != null && footer.getText().toString().equals(offline.getString(R.string.list_updated_failed));
            }
        });
        assertEquals("1500", ((TextView) offline.findViewById(R.id.withdrawal_amount)).getText().toString());
    }

    @Test
    public void withdrawalOutsideTheLimitsOrOfflineIsNotMade() throws Exception {
        MenuActivity menu = login();
        tapDrawer(menu, R.id.slidingPayments);
        EditText amount = (EditText) menu.findViewById(R.id.withdraw_amount);

        withdraw(menu, "5001");
        assertEquals(menu.getString(R.string.withdraw_validation, 100, 5000), amount.getError().toString());
        withdraw(menu, "99");
        assertEquals(menu.getString(R.string.withdraw_validation, 100, 5000), amount.getError().toString());
        assertEquals(5000, serverUser().getInt("current_balance"));

        server.stop();
        int shown = ShadowToast.shownToastCount();
        withdraw(menu, "1500");
        waitForToast("the failure is shown", shown);
        assertEquals(menu.getString(R.string.withdraw_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(menu.getString(R.string.withdraw_hint, 100, 10000, 5000), text(menu, R.id.withdraw_hint));
    }

    @Test
    public void settingsAreStoredAndTheElementsStartTheChosenCameraAndScanner() throws Exception {
        MenuActivity menu = loginAndSync(101);
        tapDrawer(menu, R.id.slidingSettings);
        menu.findViewById(R.id.camera_prefs_second).performClick();
        menu.findViewById(R.id.barcode_additional).performClick();
        menu.findViewById(R.id.compress_additional).performClick();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(menu);
        assertEquals(1, settings.getInt(SettingsFragment.CAMERA_PREFERENCES, 0));
        assertEquals(1, settings.getInt(SettingsFragment.BARCODE_PREFERENCES, 0));
        assertEquals(100, User.getInstance().getCompressValue(menu));

        // Task 101's report continued at its third step, which holds a photo and a barcode element.
        TaskDetailActivity detail = openTask(101);
        detail.findViewById(R.id.task_start).performClick();
        long reportId = shadowOf(detail).getNextStartedActivity().getLongExtra("report_id", 0);
        TaskFlowManager.getByReportId(menu, reportId).setCurrentStepNum(3);
        shadowOf(menu.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        detail.findViewById(R.id.task_continue).performClick();
        TaskFlowActivity flow = next(detail, TaskFlowActivity.class);
        flow.findViewById(R.id.mediaCameraBtn).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(flow).getNextStartedActivity().getAction());
        flow.findViewById(R.id.barCodeScanerBtn).performClick();
        assertEquals(BarcodeActivity.class.getName(), shadowOf(flow).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpPageOfTheInstanceOpensInTheInfoScreen() throws Exception {
        MenuActivity menu = login();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.slidingInfo).getVisibility());
        tapDrawer(menu, R.id.slidingInfo);
        WebView web = (WebView) menu.findViewById(R.id.web);
        assertEquals(server.url() + "/files/help.html", shadowOf(web).getLastLoadedUrl());
    }
}
