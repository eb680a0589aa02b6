package ru.cyvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.cyvino.activity.FirstStartActivity;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.activity.StartActivity;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.camera.CameraActivity;
import ru.cyvino.database.table.ProjectDatabaseHelper;
import ru.cyvino.fragment.menu.lists.GroupedTasksFragment;
import ru.cyvino.project.TaskFlowActivity;
import ru.cyvino.utils.ConnectionUtils;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.MyTasksQueue;
import ru.cyvino.utils.StackUtil;
import stubserver.StandInServer;

/**
 * Base of the job tests: a fresh stand-in server per test, the app's settings pointed at it, and
 * the steps that take the app from its launcher to the screens a job starts from.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    public static final String PHONE = "79990000017";
    public static final String PASSWORD = "123456";

    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // The app's classes keep static state that reaches the next test of this JVM: singletons
        // bound to the first test's application (the user's preferences, the database helper, the
        // push controller), the server address, the connection check and the task list's sync state.
        AndroidAPIManager.setServer("");
        User.getInstance().preferences = app.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        ProjectDatabaseHelper.deleteAll(app);
        ReflectionHelpers.setStaticField(PushController.class, "instance", null);
        StackUtil.fragmentsInitiatedMap.clear();
        while (StackUtil.getFragmentFromBackStack() != null) {
            // each screen of the menu's back stack is dropped
        }
        MenuActivity.loading = false;
        GroupedTasksFragment.firstLoadFinished = false;
        GroupedTasksFragment.lastSuccesfulUpdateTime = 0;
        GroupedTasksFragment.allTasks.clear();
        MyTasksQueue.clear();
        FORAppApplication.notConnected = false;
        FORAppApplication.fragPresent = null;
        ReflectionHelpers.setStaticField(FORAppApplication.class, "checkingConnection", false);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("instance_config_url", server.instanceConfigUrl())
                .putString("yandex_geocoder_url", server.yandexGeocoderUrl())
                .putString("google_geocoder_url", server.googleGeocoderUrl())
                .putString(ConnectionUtils.PING_HOSTS, "127.0.0.1")
                .commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: server answers arrive from other threads. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** The activity that the given one started last, created and resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** First install from the launcher: the company dialog's OK fetches the instance config. */
    protected StartActivity install() throws Exception {
        final FirstStartActivity first = Robolectric.buildActivity(FirstStartActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.company_name_input)).setText("cyvino");
        press(dialog);
        waitUntil("the login screen opens", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(first).peekNextStartedActivity() != null;
            }
        });
        return next(first, StartActivity.class);
    }

    /** Presses a dialog's positive button; the dialog hands the click on through the looper. */
    protected static void press(Dialog dialog) {
        ((dialog instanceof AlertDialog) ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a date or time field and sets its picker: year, month, day or hour, minute. */
    protected static void pick(View field, int... value) {
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof DatePickerDialog) {
            ((DatePickerDialog) dialog).updateDate(value[0], value[1], value[2]);
        } else {
            ((TimePickerDialog) dialog).updateTime(value[0], value[1]);
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Logs in from the login screen with the data file's user. */
    protected MenuActivity login() throws Exception {
        StartActivity start = install();
        ((EditText) start.findViewById(R.id.username)).setText(PHONE);
        logIn(start, PASSWORD);
        return next(start, MenuActivity.class);
    }

    /** Logs in from the login screen with the number in its field, until the screen opens the next one. */
    protected static void logIn(final StartActivity start, String password) throws Exception {
        ((EditText) start.findViewById(R.id.password)).setText(password);
        start.findViewById(R.id.login).performClick();
        waitUntil("the menu opens", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(start).peekNextStartedActivity() != null;
            }
        });
    }

    /**
     * Logs in and waits until the menu's task sync has stored the scenario of the given task and
     * ended: its answers go to the callback that is set when they arrive, that of a later screen.
     */
    protected MenuActivity loginAndSync(final long taskId) throws Exception {
        final MenuActivity menu = login();
        waitUntil("the scenario of task " + taskId + " is stored", new Callable<Boolean>() {
            public Boolean call() {
                return !MenuActivity.loading && DatabaseUtils.getTaskIdsOfScenarios(menu).contains(taskId);
            }
        });
        return menu;
    }

    /** The screen of the given class that the app opened last, once something has started it; created and resumed. */
    protected static <T extends Activity> T opened(final Class<T> screen) throws Exception {
        final Intent[] found = new Intent[1];
        final Application app = RuntimeEnvironment.getApplication();
        waitUntil(screen.getSimpleName() + " opens", new Callable<Boolean>() {
            public Boolean call() {
                for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
                    if (screen.getName().equals(intent.getComponent().getClassName())) {
                        found[0] = intent;
                    }
                }
                return found[0] != null;
            }
        });
        return Robolectric.buildActivity(screen, found[0]).setup().get();
    }

    /** The intent of the last service of the class that the app started, since the last call. */
    protected static Intent startedService(Class<?> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent found = null;
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        assertNotNull("no " + service.getSimpleName() + " started", found);
        return found;
    }

    /** Points the app at a port where nothing listens: the server is out of reach. */
    protected static void unreachable() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AndroidAPIManager.setServer("http://127.0.0.1:" + closed.getLocalPort());
    }

    /** The app's own camera, opened with the intent, takes the photos one by one; then its OK closes it. */
    protected static CameraActivity takeInAppPhotos(Intent cameraIntent, int count) throws Exception {
        final CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        for (int i = 1; i <= count; i++) {
            camera.findViewById(R.id.button_capture).performClick();
            Camera device = ReflectionHelpers.getField(camera, "mCamera");
            shadowOf(device).invokeAutoFocusCallback(true, device);
            final String taken = String.valueOf(i);
            waitUntil("photo " + i + " is saved", new Callable<Boolean>() {
                public Boolean call() {
                    return taken.equals(((TextView) camera.findViewById(R.id.launch_album)).getText().toString());
                }
            });
            // The preview restarts and OK takes effect once the shot's flash is over.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        camera.findViewById(R.id.button_ok).performClick();
        return camera;
    }

    /** What the stand-in answers the logged-in user at the API path, as another client of it reads it. */
    protected JSONObject fromServer(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + AndroidAPIManager.API + path).openConnection();
        connection.setRequestProperty(AndroidAPIManager.TOKEN_HEADER, User.getInstance().getUserToken(app));
        Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        JSONObject answer = new JSONObject(body.next());
        body.close();
        return answer;
    }

    /** Task details as the lists open them. */
    protected static TaskDetailActivity openTask(long taskId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity.class);
        intent.putExtra("task_id", taskId);
        return Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
    }

    /** Logs in, syncs, and starts a new report of the task (reserved for the user) from its details. */
    protected TaskFlowActivity startReport(long taskId) throws Exception {
        loginAndSync(taskId);
        TaskDetailActivity detail = openTask(taskId);
        detail.findViewById(R.id.task_start).performClick();
        return next(detail, TaskFlowActivity.class);
    }

    /** Opens the drawer with the action bar's home button and runs its slide, which a device drives from its frames. */
    protected static void openDrawer(MenuActivity menu) {
        menu.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(menu);
    }

    /** Taps a drawer item and checks that the drawer closes. */
    protected static void tapDrawer(MenuActivity menu, int item) {
        openDrawer(menu);
        DrawerLayout drawer = (DrawerLayout) menu.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(menu.findViewById(R.id.navigation_drawer)));
        menu.findViewById(item).performClick();
        settle(menu);
        assertFalse(drawer.isDrawerOpen(menu.findViewById(R.id.navigation_drawer)));
    }

    private static void settle(MenuActivity menu) {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            menu.findViewById(R.id.drawer_layout).computeScroll();
        }
    }
}
