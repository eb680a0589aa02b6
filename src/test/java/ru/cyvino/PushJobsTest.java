package ru.cyvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import ru.cyvino.activity.MenuActivity;
import ru.cyvino.activity.PushActivity;
import ru.cyvino.activity.StartActivity;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.helpdesk.HelpdeskJobsTest;
import ru.cyvino.helpdesk.TicketDetailActivity;
import ru.cyvino.helpdesk.TicketsFragment;

/**
 * Pushes as GCM brings them: the manifest's GCMBroadcastReceiver, the app's GCMIntentService and
 * GCMMessageHandler, run as the system runs them; and the registration at login and logout.
 */
public class PushJobsTest extends JobTest {

    @Test
    public void taskPushFetchesTheTaskAndItsNotificationOpensTheDetails() throws Exception {
        login();
        push("Task", "104", "Новое задание рядом", null);
        waitUntil("the notification is shown", new Callable<Boolean>() {
            public Boolean call() {
                return notification() != null;
            }
        });
        assertEquals("Новое задание рядом", shadowOf(notification()).getContentText().toString());
        notification().contentIntent.send();
        TaskDetailActivity detail = opened(TaskDetailActivity.class);
        assertEquals("Выкладка: Невский, 28", ((TextView) detail.findViewById(R.id.task_title)).getText().toString());
    }

    @Test
    public void ticketPushReloadsTheOpenTicketAndNotifiesWhenTheAppIsAway() throws Exception {
        MenuActivity menu = login();
        final long ticketId = HelpdeskJobsTest.createTicket(menu, "Когда оплата?", null);
        ActivityController<TicketDetailActivity> controller = Robolectric.buildActivity(TicketDetailActivity.class,
                new Intent(app, TicketDetailActivity.class).putExtra("ticket", ticketId)).setup();
        final ListView comments = (ListView) controller.get().list.findViewById(android.R.id.list);
        waitUntil("the ticket is shown", new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter().getCount() == 1;
            }
        });

        server.supportReply(ticketId, "Оплата в пятницу");
        push("Ticket", String.valueOf(ticketId), "Новый ответ", "1");
        waitUntil("the open ticket shows the answer", new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter().getCount() == 2;
            }
        });
        assertEquals(null, notification());

        controller.pause();
        server.supportReply(ticketId, "И ещё");
        push("Ticket", String.valueOf(ticketId), "Ещё ответ", "2");
        assertEquals(2, User.getInstance().getUnreadTickets(app));
        assertEquals("Ещё ответ", shadowOf(notification()).getContentText().toString());
        notification().contentIntent.send();
        MenuActivity opened = opened(MenuActivity.class);
        ShadowLooper.idleMainLooper();
        assertTrue(opened.mFragment instanceof TicketsFragment);
    }

    @Test
    public void anyOtherPushShowsItsText() throws Exception {
        push("News", "0", "Завтра выходной", null);
        notification().contentIntent.send();
        PushActivity shown = opened(PushActivity.class);
        assertEquals("Завтра выходной", ((TextView) shown.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void loginRegistersForPushesAndLogoutUnregisters() throws Exception {
        final MenuActivity menu = login();
        runGcmService();
        PushController pushes = PushController.getInstance(app);
        assertEquals(PushController.STATE.REGISTERED_GCM, pushes.getState());
        assertTrue(pushes.isRegisteredInGCM());

        tapDrawer(menu, R.id.slidingLogout);
        ShadowLooper.idleMainLooper();
        press(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(opened(StartActivity.class));
        runGcmService();
        assertEquals(PushController.STATE.UNREGISTERED_GCM, pushes.getState());
        assertFalse(pushes.isRegisteredInGCM());
    }

    // -------------------- helpers --------------------

    /** A push as GCM delivers it to the device, through to the app's message handler. */
    private void push(String type, String id, String message, String badge) {
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("ru.cyvino")
                .putExtra("entity_type", type).putExtra("entity_id", id).putExtra("message", message);
        if (badge != null) {
            received.putExtra("badge", badge);
        }
        app.sendBroadcast(received);
        ShadowLooper.idleMainLooper();
        runGcmService();
        Robolectric.buildService(GCMMessageHandler.class, startedService(GCMMessageHandler.class)).create().startCommand(0, 1);
    }

    /** Runs the app's GCM intent service with the intent that GCM started it with last. */
    private void runGcmService() {
        Robolectric.buildIntentService(GCMIntentService.class, startedService(GCMIntentService.class)).create().handleIntent();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }
}
