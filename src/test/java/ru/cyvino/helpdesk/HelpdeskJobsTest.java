package ru.cyvino.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import ru.cyvino.JobTest;
import ru.cyvino.R;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.camera.CameraActivity;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.tickets.Comment;
import ru.cyvino.utils.DatabaseUtils;

/**
 * The helpdesk: the drawer's ticket list, a new ticket, and a ticket's conversation.
 */
public class HelpdeskJobsTest extends JobTest {

    @Test
    public void drawerListsTheTicketsWithTheUnreadBadge() throws Exception {
        final MenuActivity menu = login();
        long ticketId = createTicket(menu, "Не грузятся задания", null);
        server.supportReply(ticketId, "Обновите приложение");

        assertEquals(View.VISIBLE, menu.findViewById(R.id.ticketsFrame).getVisibility());
        tapDrawer(menu, R.id.slidingTickets);
        waitUntil("the list shows the support's answer", new Callable<Boolean>() {
            public Boolean call() {
                return row(menu, 0).contains("Поддержка: Обновите приложение");
            }
        });
        View row = ticketList(menu).getAdapter().getView(0, null, ticketList(menu));
        assertEquals(menu.getString(R.string.status_pending), ((TextView) row.findViewById(R.id.status)).getText().toString());
        openDrawer(menu);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.unreadTickets).getVisibility());
        assertEquals("1", ((TextView) menu.findViewById(R.id.unreadTicketsCount)).getText().toString());

        row.performClick();
        assertEquals(ticketId, next(menu, TicketDetailActivity.class).ticketId);
    }

    @Test
    public void newTicketFromTheMenuSendsTextAndACameraPhoto() throws Exception {
        final MenuActivity menu = login();
        tapDrawer(menu, R.id.slidingTickets);
        shadowOf(menu).clickMenuItem(R.id.add_ticket);
        sendWithCameraPhoto(next(menu, CommentCreationActivity.class), "Не открывается задание");

        // The stored ticket is the server's answer: the text and the photo's address there.
        List<Long> ids = DatabaseUtils.getAllCommentsIds(menu);
        assertEquals(1, ids.size());
        Comment comment = Comment.loadById(menu, ids.get(0));
        assertEquals("Не открывается задание", comment.text);
        assertEquals(1, comment.mediaFiles.size());
        assertTrue(comment.mediaFiles.get(0).serverUrl.startsWith(server.url() + "/files/tickets/"));
    }

    @Test
    public void aTicketWithNeitherTextNorPhotoIsNotSent() {
        CommentCreationActivity create = newTicketScreen();
        shadowOf(create).clickMenuItem(R.id.sendComment);
        assertEquals(app.getString(R.string.ticket_message_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
    }

    @Test
    public void theSystemCamerasShotIsAddedAsAScaledCopy() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("camera_prefs", 1).commit();
        CommentCreationActivity create = newTicketScreen();
        create.findViewById(R.id.comment_creation_add_photo).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(create).getNextStartedActivityForResult();
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = jpeg("shot.jpg", 2048, 1536);
        shadowOf(create).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));

        assertEquals(1, ((RecyclerView) create.findViewById(R.id.createcomment_images)).getAdapter().getItemCount());
        BitmapFactory.Options copy = new BitmapFactory.Options();
        copy.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(create.paths.get(0), copy);
        assertEquals(1024, copy.outWidth);
        assertEquals(768, copy.outHeight);
        assertTrue(shot.exists());
    }

    @Test
    public void aTicketThatCannotBeSentStaysOpenWithAnError() throws Exception {
        unreachable();
        final CommentCreationActivity create = newTicketScreen();
        ((TextView) create.findViewById(R.id.comment_text)).setText("Не открывается задание");
        shadowOf(create).clickMenuItem(R.id.sendComment);
        waitUntil("the failure is shown", new Callable<Boolean>() {
            public Boolean call() {
                return create.getSupportFragmentManager().findFragmentByTag("upload_fail") != null;
            }
        });
        assertFalse(create.isFinishing());
    }

    @Test
    public void conversationShowsCommentsWithImagesTakesANewOneAndClosesTheTicket() throws Exception {
        MenuActivity menu = login();
        File photo = jpeg("shelf.jpg", 8, 8);
        final long ticketId = createTicket(menu, "Фото полки", new ArrayList<String>(Collections.singletonList(photo.getPath())));
        server.supportReply(ticketId, "Спасибо, проверим");

        // Opened as the ticket list opens it.
        Intent intent = new Intent(menu, TicketDetailActivity.class).putExtra("ticket", ticketId);
        ActivityController<TicketDetailActivity> controller = Robolectric.buildActivity(TicketDetailActivity.class, intent).setup();
        final TicketDetailActivity detail = controller.get();
        waitUntil("both comments and the photo are shown", new Callable<Boolean>() {
            public Boolean call() {
                return comments(detail).getCount() == 2 && comments(detail).getItem(0).mediaFiles.get(0).loaded;
            }
        });
        View first = comments(detail).getView(0, null, (ListView) detail.list.findViewById(android.R.id.list));
        assertEquals("Фото полки", ((TextView) first.findViewById(R.id.bubble)).getText().toString());
        assertEquals(1, ((RecyclerView) first.findViewById(R.id.bubbleimages)).getAdapter().getItemCount());
        assertTrue(new File(comments(detail).getItem(0).mediaFiles.get(0).localPath).length() > 0);
        assertEquals("Спасибо, проверим", comments(detail).getItem(1).text);

        detail.findViewById(R.id.addcomment).performClick();
        controller.pause().stop();
        sendWithCameraPhoto(next(detail, CommentCreationActivity.class), "Вот ещё одно");
        controller.restart().resume();
        // The stored comments show at once; the reload's answer closes the progress dialog.
        waitUntil("the server's conversation holds the new comment", new Callable<Boolean>() {
            public Boolean call() {
                return comments(detail).getCount() == 3 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals("Вот ещё одно", comments(detail).getItem(2).text);
        assertEquals(1, comments(detail).getItem(2).mediaFiles.size());

        shadowOf(detail).clickMenuItem(R.id.close_ticket);
        waitUntil("the ticket is closed", new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.ticket_closed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The stored state is the server's answer.
        assertEquals("closed", storedState(ticketId));
    }

    @Test
    public void aCommentWithoutAnAuthorIsStoredWithNone() throws Exception {
        new Comment(app, new JSONObject("{\"id\": 900, \"value\": \"Без автора\"}")).saveToDB();
        Comment stored = Comment.loadById(app, 900);
        assertEquals("Без автора", stored.text);
        assertNull(stored.author);
    }

    // -------------------- helpers --------------------

    /** The new-ticket screen as the menu's add_ticket opens it. */
    private CommentCreationActivity newTicketScreen() {
        Intent intent = new Intent(app, CommentCreationActivity.class).putExtra("type", "new_ticket");
        return Robolectric.buildActivity(CommentCreationActivity.class, intent).setup().get();
    }

    private File jpeg(String name, int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Creates a ticket through the app's API, as the new-ticket screen sends it; returns its id. */
    public static long createTicket(final MenuActivity menu, String text, ArrayList<String> photos) throws Exception {
        AndroidAPIManager.getInstance(menu).createNewTicket(text, photos);
        waitUntil("the ticket is stored", new Callable<Boolean>() {
            public Boolean call() {
                return !DatabaseUtils.getAllTicketsIds(menu).isEmpty();
            }
        });
        return DatabaseUtils.getAllTicketsIds(menu).get(0);
    }

    /**
     * Types the text, adds one photo from the chooser's in-app camera (CameraActivity in comment
     * mode), sends it and waits until the screen closes.
     */
    private void sendWithCameraPhoto(final CommentCreationActivity screen, String text) throws Exception {
        ((TextView) screen.findViewById(R.id.comment_text)).setText(text);
        screen.findViewById(R.id.comment_creation_add_photo).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        Intent cameraIntent = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        CameraActivity camera = takeInAppPhotos(cameraIntent, 1);
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        shadowOf(screen).clickMenuItem(R.id.sendComment);
        waitUntil("the text and photo are sent", new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    private String storedState(long ticketId) {
        Cursor cursor = app.getContentResolver().query(ProjectContentProvider.TICKETS_CONTENT_URI,
                new String[]{"status"}, "_id=?", new String[]{String.valueOf(ticketId)}, null);
        String state = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return state;
    }

    private static CommentsAdapter comments(TicketDetailActivity detail) {
        return (CommentsAdapter) ((ListView) detail.list.findViewById(android.R.id.list)).getAdapter();
    }

    private static ListView ticketList(MenuActivity menu) {
        TicketsFragment tickets = (TicketsFragment) menu.mFragment;
        return tickets.list == null ? null : (ListView) tickets.list.findViewById(android.R.id.list);
    }

    /** The text of a ticket row, "" while there is none. */
    private static String row(MenuActivity menu, int position) {
        ListView list = ticketList(menu);
        if (list == null || list.getAdapter().getCount() <= position + 1) {
            return "";
        }
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.lastcomment)).getText().toString();
    }
}
