package ru.cyvino.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import ru.cyvino.JobTest;
import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.table.ProjectDatabaseHelper;
import ru.cyvino.fragment.menu.lists.GroupedTasksFragment;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.LogoutManager;
import stubserver.StandInServer;

public class AccountJobsTest extends JobTest {

    @Test
    public void firstInstallAsksForTheCompanyAndOpensTheLoginScreenOfTheServer() throws Exception {
        // left by an earlier instance: the new one's registration_enabled must replace it
        app.getSharedPreferences("lastuserprefs", Context.MODE_PRIVATE).edit().putBoolean(StartActivity.REGISTERPREF, false).commit();
        final FirstStartActivity first = Robolectric.buildActivity(FirstStartActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText company = (EditText) dialog.findViewById(R.id.company_name_input);
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        company.setText("cyvino");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        company.setText("");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        company.setText("cyvino");
        press(dialog);
        waitUntil("the login screen opens", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(first).peekNextStartedActivity() != null;
            }
        });
        StartActivity start = next(first, StartActivity.class);
        assertEquals(server.url(), PreferenceManager.getDefaultSharedPreferences(app).getString("base_url", ""));
        assertTrue(((TextView) start.findViewById(R.id.baseurl_text)).getText().toString().endsWith(" " + server.url()));
        assertEquals(View.VISIBLE, start.findViewById(R.id.sign_up_button).getVisibility());
    }

    @Test
    public void loginReachesTheTaskListAndTheNextStartSkipsIt() throws Exception {
        MenuActivity menu = login();
        assertEquals(server.url(), PreferenceManager.getDefaultSharedPreferences(app).getString("base_url", ""));
        assertFalse(User.getInstance().getUserToken(menu).isEmpty());
        // The password is kept as its hash alone, not in clear text.
        assertFalse(app.getSharedPreferences("UserData", Context.MODE_PRIVATE).getAll().containsValue(PASSWORD));
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.menu_fragment_frame) instanceof GroupedTasksFragment);

        FirstStartActivity launcher = Robolectric.buildActivity(FirstStartActivity.class).setup().get();
        StartActivity start = next(launcher, StartActivity.class);
        next(start, MenuActivity.class);
    }

    @Test
    public void theStartUpgradesADatabaseOfVersion119() throws Exception {
        // A new database of this test's app, without the tables and columns that came after
        // version 119.
        ReflectionHelpers.setStaticField(ProjectDatabaseHelper.class, "instance", null);
        SQLiteDatabase db = ProjectDatabaseHelper.getInstance(app).getWritableDatabase();
        for (String table : new String[]{"tickets", "comments", "ticketusers", "reportanswers", "reportimages"}) {
            db.execSQL("DROP TABLE " + table);
        }
        db.execSQL("ALTER TABLE reports DROP COLUMN uuid");
        db.execSQL("ALTER TABLE answers DROP COLUMN timezone");
        db.setVersion(119);
        ProjectDatabaseHelper.getInstance(app).close();
        ReflectionHelpers.setStaticField(ProjectDatabaseHelper.class, "instance", null);

        login();
        db = ProjectDatabaseHelper.getInstance(app).getReadableDatabase();
        db.rawQuery("SELECT uuid FROM reports", null).close();
        db.rawQuery("SELECT timezone FROM answers", null).close();
        db.rawQuery("SELECT * FROM tickets, comments, ticketusers, reportanswers, reportimages", null).close();
    }

    @Test
    public void registrationCreatesTheUserWhoThenLogsIn() throws Exception {
        String phone = "79990000042";
        StartActivity start = install();
        start.findViewById(R.id.sign_up_button).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), intent.getComponent().getClassName());
        knownLocation(app);
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        ((EditText) registration.findViewById(R.id.phone_login)).setText(phone);
        ((EditText) registration.findViewById(R.id.first_name_et)).setText("Анна");
        ((EditText) registration.findViewById(R.id.last_name_et)).setText("Новая");
        ((TextView) registration.findViewById(R.id.sex_et)).setText(registration.getResources().getStringArray(R.array.sex_array)[1]);
        pick(registration.findViewById(R.id.date_of_birth_et), 1995, 5, 15);
        ((EditText) registration.findViewById(R.id.email_et)).setText("anna@example.org");
        ViewGroup form = (ViewGroup) registration.findViewById(R.id.registration_layout);
        form.getChildAt(form.getChildCount() - 1).performClick();
        press(ShadowDialog.getLatestDialog());
        press(answer(R.string.sign_up_success));
        assertTrue(registration.isFinishing());

        shadowOf(start).receiveResult(intent, Activity.RESULT_OK, shadowOf(registration).getResultIntent());
        backTo(start);
        assertEquals(phone, digits(((EditText) start.findViewById(R.id.username)).getText().toString()));
        assertNotNull(server.sentPassword(phone));
        logIn(start, server.sentPassword(phone));
        MenuActivity menu = next(start, MenuActivity.class);
        assertEquals("Анна", User.getInstance().getFirstName(menu));
        assertEquals("1995-06-15", fromServer("/profile").getJSONObject("user").getString("birthday"));
    }

    @Test
    public void passwordResetWithTheIssuedCodeGivesNewCredentials() throws Exception {
        StartActivity start = install();
        PasswordResetActivity reset = askForResetCode(start);
        EditText input = (EditText) reset.findViewById(R.id.phone);
        assertEquals(View.VISIBLE, reset.findViewById(R.id.cancel_code).getVisibility());
        input.setText(server.resetCode(PHONE));
        reset.findViewById(R.id.forgot_pass).performClick();
        press(answer(R.string.reset_password_sent));
        assertTrue(reset.isFinishing());

        backTo(start);
        String password = server.sentPassword(PHONE);
        assertFalse(PASSWORD.equals(password));
        ((EditText) start.findViewById(R.id.username)).setText(PHONE);
        logIn(start, password);
        next(start, MenuActivity.class);
    }

    @Test
    public void logoutFromTheDrawerEndsTheSessionAndWipesTheUser() throws Exception {
        final MenuActivity menu = login();
        final String token = User.getInstance().getUserToken(menu);
        waitUntil("the announcements are stored", new Callable<Boolean>() {
            public Boolean call() {
                return announcements(menu) > 0;
            }
        });
        menu.findViewById(R.id.slidingLogout).performClick();
        ShadowLooper.idleMainLooper();
        press(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(menu.isFinishing());
        StartActivity start = opened(StartActivity.class);
        assertTrue(start.getIntent().getBooleanExtra("finish", false));
        assertEquals("", User.getInstance().getUserToken(menu));
        assertEquals(0, announcements(menu));
        waitUntil("the server drops the token", new Callable<Boolean>() {
            public Boolean call() throws IOException {
                return status(server, "GET", "/profile", token, null) == 401;
            }
        });
    }

    @Test
    public void changingTheServerClearsTheInstanceAndAsksForItAgain() throws Exception {
        MenuActivity menu = loginAndSync(101);
        LogoutManager.logOutNoAlert(menu);
        StartActivity start = opened(StartActivity.class);
        start.findViewById(R.id.settings_button).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog());
        FirstStartActivity first = opened(FirstStartActivity.class);
        assertTrue(first.getIntent().getBooleanExtra("changeInstance", false));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("base_url", ""));
        assertTrue(DatabaseUtils.getTaskIdsOfScenarios(start).isEmpty());

        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.company_name_input)).setText("cyvino");
        press(dialog);
        opened(StartActivity.class);
    }

    @Test
    public void theMenusTeachItemShowsTheIntro() throws Exception {
        MenuActivity menu = login();
        // no screen shows the item (the README says so); its handler is what a tap would run
        assertTrue(shadowOf(menu).clickMenuItem(R.id.teach));
        FirstStartActivity intro = opened(FirstStartActivity.class);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.intro_text).getVisibility());
        assertFalse(intro.isFinishing());
    }

    @Test
    public void policyShowsItsText() throws Exception {
        assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, PolicyActivity.class), 0));
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        assertEquals(policy.getString(R.string.policy_text), ((TextView) policy.findViewById(R.id.text)).getText().toString());
    }

    // -------------------- helpers --------------------

    /** The password reset from the login screen, once it has sent the code to the data file's user. */
    static PasswordResetActivity askForResetCode(StartActivity start) throws Exception {
        start.findViewById(R.id.forgot_button).performClick();
        PasswordResetActivity reset = next(start, PasswordResetActivity.class);
        ((EditText) reset.findViewById(R.id.phone)).setText(PHONE);
        reset.findViewById(R.id.forgot_pass).performClick();
        press(answer(R.string.reset_code_sent));
        return reset;
    }

    /** The screen comes back to the front when the one that it opened closes. */
    static void backTo(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    /** The dialog that shows the given message, once the server's answer has brought it. */
    static AlertDialog answer(final int message) throws Exception {
        final String text = RuntimeEnvironment.getApplication().getString(message);
        waitUntil("a dialog says " + text, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && text.equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A location fix the device knows, as the registration screen needs. */
    static void knownLocation(Application app) {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.7649);
        location.setLongitude(37.6055);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The status of a call to the stand-in, as another client of it would make. */
    public static int status(StandInServer server, String method, String path, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/api/v1" + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("X-Authentication-Token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return connection.getResponseCode();
    }

    static int announcements(Context context) {
        android.database.Cursor cursor = context.getContentResolver().query(ProjectContentProvider.ANNOUNCEMENTS_CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    static String digits(String text) {
        return text.replaceAll("[^0-9]", "");
    }
}
