package ru.cyvino.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.cyvino.JobTest;
import ru.cyvino.R;

/**
 * Announcements: the new ones on the menu's start, a blocking one, and the drawer's list.
 */
public class AnnouncementJobsTest extends JobTest {

    @Test
    public void newAnnouncementsShowOnTheMenusStartAndTheDrawerListsThem() throws Exception {
        server.announce("<p>Тарифы выросли</p>", false);
        MenuActivity menu = login();
        AnnouncementsActivity shown = announcements();
        assertTrue(page(shown).contains("Добро пожаловать"));
        assertButtons(shown, View.GONE, View.VISIBLE, View.GONE);
        ShadowLooper.idleMainLooper();
        View logOut = shown.findViewById(R.id.log_out_menu_item);
        assertTrue(logOut == null || !logOut.isShown());

        shown.findViewById(R.id.go_next).performClick();
        assertTrue(page(shown).contains("Тарифы выросли"));
        assertButtons(shown, View.VISIBLE, View.GONE, View.VISIBLE);
        shown.findViewById(R.id.go_back).performClick();
        assertTrue(page(shown).contains("Добро пожаловать"));
        shown.findViewById(R.id.go_next).performClick();
        shown.findViewById(R.id.close).performClick();
        assertTrue(shown.isFinishing());

        tapDrawer(menu, R.id.slidingAnnouncements);
        AnnouncementsActivity stored = opened(AnnouncementsActivity.class);
        assertTrue(page(stored).contains("Добро пожаловать"));
        assertEquals(View.VISIBLE, stored.findViewById(R.id.go_next).getVisibility());
    }

    @Test
    public void aBlockingAnnouncementLeavesOnlyLogOut() throws Exception {
        server.announce("<p>Обновите приложение</p>", true);
        login();
        AnnouncementsActivity shown = announcements();
        shown.findViewById(R.id.go_next).performClick();
        assertTrue(page(shown).contains("Обновите приложение"));
        assertButtons(shown, View.VISIBLE, View.GONE, View.GONE);
        shown.onBackPressed();
        assertFalse(shown.isFinishing());
        ShadowLooper.idleMainLooper();
        assertTrue(shown.findViewById(R.id.log_out_menu_item).isShown());

        shadowOf(shown).clickMenuItem(R.id.log_out_menu_item);
        press(ShadowAlertDialog.getLatestAlertDialog());
        opened(StartActivity.class);
    }

    /** The announcements screen that the menu's start opens once the server has answered. */
    private AnnouncementsActivity announcements() throws Exception {
        return opened(AnnouncementsActivity.class);
    }

    private static String page(AnnouncementsActivity shown) {
        return shadowOf((WebView) shown.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
    }

    private static void assertButtons(AnnouncementsActivity shown, int back, int next, int close) {
        assertEquals(back, shown.findViewById(R.id.go_back).getVisibility());
        assertEquals(next, shown.findViewById(R.id.go_next).getVisibility());
        assertEquals(close, shown.findViewById(R.id.close).getVisibility());
    }
}
