package ru.cyvino.fragment.menu.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ru.cyvino.JobTest;
import ru.cyvino.R;
import ru.cyvino.activity.FilterSettingsActivity;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.activity.StartActivity;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.database.model.Image;
import ru.cyvino.utils.DatabaseUtils;

public class TaskListJobsTest extends JobTest {

    /** The first line of a task's row: the cell title that the profile names, the task's title here. */
    public static final int TASK_TITLE = R.id.projectTitle;

    private ActivityController<MenuActivity> menuController;
    private ActivityController<FilterSettingsActivity> filtersController;

    @Test
    public void groupedListSyncsTasksWithScenariosShowsGroupsDrillsDownAndRefreshesOnPull() throws Exception {
        final MenuActivity menu = syncedMenu();
        List<Long> withScenarios = DatabaseUtils.getTaskIdsOfScenarios(menu);
        Collections.sort(withScenarios);
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L), withScenarios);
        Image shelf = Image.loadByName(menu, "shelf", "t101-s1");
        assertTrue(shelf.isDownloaded() && new File(shelf.getLocalUrl()).length() > 0);
        assertEquals(Arrays.asList("Выкладка", "Обходы"), rows(menu, R.id.taskgroup_title));
        assertEquals(Arrays.asList("2 задания", "2 задания"), rows(menu, R.id.taskgroup_count));

        click(menu, "Обходы");
        waitUntilRows(menu, TASK_TITLE, "Обход района у парка", "Опрос покупателей");
        menu.onBackPressed();
        waitUntilRows(menu, R.id.taskgroup_title, "Выкладка", "Обходы");

        DatabaseUtils.deleteTasks(menu, Collections.singletonList(103L));
        pull(menu);
        waitUntil("task 103 and its scenario come back", new Callable<Boolean>() {
            public Boolean call() {
                return !MenuActivity.loading && DatabaseUtils.getTaskIdsOfScenarios(menu).contains(103L);
            }
        });
    }

    @Test
    public void searchFromTheActionBarNarrowsTheListToMatchingTasks() throws Exception {
        final MenuActivity menu = syncedMenu();
        MenuItem search = actionBarItem(menu, R.id.search_menu_item);
        assertTrue(search.isVisible());
        search.expandActionView();
        waitUntil("the other action items hide", new Callable<Boolean>() {
            public Boolean call() {
                return !actionBarItem(menu, R.id.parent_filter_menu_item).isVisible();
            }
        });
        ((TextView) menu.findViewById(R.id.search_src_text)).setText("невский");
        waitUntilRows(menu, TASK_TITLE, "Выкладка: Невский, 28");
        assertEquals(Collections.emptyList(), rows(menu, R.id.taskgroup_title));

        ((Toolbar) menu.findViewById(R.id.action_bar)).collapseActionView();
        waitUntilRows(menu, R.id.taskgroup_title, "Выкладка", "Обходы");
    }

    @Test
    public void filterSettingsFromTheFilterItemReorderAndNarrowTheList() throws Exception {
        MenuActivity menu = syncedMenu();
        FilterSettingsActivity filters = openFilters(menu);
        select(filters, R.id.spinner_group_sort_order, 0);
        closeFilters(filters);
        waitUntilRows(menu, R.id.taskgroup_title, "Обходы", "Выкладка");
        assertFalse(menu.mFragment.getView().findViewById(R.id.filtersEnabledTextView).isShown());

        filters = openFilters(menu);
        select(filters, R.id.spinner_only_geoobj, 1);
        closeFilters(filters);
        waitUntilRows(menu, R.id.taskgroup_title, "Обходы");
        assertEquals(Arrays.asList("2 задания"), rows(menu, R.id.taskgroup_count));
        assertTrue(menu.mFragment.getView().findViewById(R.id.filtersEnabledTextView).isShown());
    }

    @Test
    public void resetAllDropsFiltersAndGroupingAndResetToDefaultsBringsTheProfilesBack() throws Exception {
        MenuActivity menu = syncedMenu();
        FilterSettingsActivity filters = openFilters(menu);
        select(filters, R.id.spinner_only_geoobj, 1);
        shadowOf(filters).clickMenuItem(R.id.reset_all);
        closeFilters(filters);
        waitUntilRows(menu, TASK_TITLE, "Выкладка: Тверская, 7", "Выкладка: Невский, 28", "Обход района у парка", "Опрос покупателей");
        assertEquals(Collections.emptyList(), rows(menu, R.id.taskgroup_title));

        filters = openFilters(menu);
        select(filters, R.id.spinner_only_geoobj, 1);
        shadowOf(filters).clickMenuItem(R.id.reset_to_defaults);
        closeFilters(filters);
        waitUntilRows(menu, R.id.taskgroup_title, "Выкладка", "Обходы");
        assertEquals(Arrays.asList("2 задания", "2 задания"), rows(menu, R.id.taskgroup_count));
        assertFalse(menu.mFragment.getView().findViewById(R.id.filtersEnabledTextView).isShown());
    }

    @Test
    public void availableTasksFromTheDrawerShowGeoAndNoGeoTabsAndTheNextPageAtTheEnd() throws Exception {
        MenuActivity menu = syncedMenu();
        tapDrawer(menu, R.id.slidingAvailableTasks);
        // The server's first page of 15 geo tasks less task 104, whose scenario the list synced.
        waitUntilRows(menu, R.id.helper_string, "14 заданий");
        assertEquals("Выкладка: Невский, 28 (1)", rows(menu, R.id.taskTitle).get(0));
        assertTrue(actionBarItem(menu, R.id.map_menu_item).isVisible());

        ListView list = (ListView) menu.mFragment.getView().findViewById(android.R.id.list);
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        list.setSelection(list.getCount() - 1);
        waitUntilRows(menu, R.id.helper_string, "16 заданий");

        menu.mFragment.getView().findViewById(R.id.secondTab).performClick();
        waitUntilRows(menu, R.id.taskTitle, "Опрос о прошедшей акции", "Опрос покупателей (1)", "Опрос покупателей (2)");
    }

    @Test
    public void availableTasksOutOfReachSayTheListFailed() throws Exception {
        MenuActivity menu = syncedMenu();
        unreachable();
        tapDrawer(menu, R.id.slidingAvailableTasks);
        waitUntilRows(menu, R.id.helper_string, menu.getString(R.string.list_updated_failed));
    }

    @Test
    public void aFailedRefreshKeepsTheStoredTasksAndItsRowRetries() throws Exception {
        MenuActivity menu = syncedMenu();
        unreachable();
        pull(menu);
        waitUntilRows(menu, R.id.helper_string, menu.getString(R.string.list_updated_failed));
        assertEquals(menu.getString(R.string.failed_to_load_tasks), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Выкладка", "Обходы"), rows(menu, R.id.taskgroup_title));

        AndroidAPIManager.setServer(server.url());
        click(menu, menu.getString(R.string.list_updated_failed));
        waitUntilRows(menu, R.id.helper_string, "4 задания");
    }

    // -------------------- helpers --------------------

    /** The filter item of the action bar's menu, which the menu shows while the list is on screen. */
    private FilterSettingsActivity openFilters(MenuActivity menu) {
        MenuItem item = actionBarItem(menu, R.id.filter_menu_item);
        assertTrue(item.isVisible());
        menu.onOptionsItemSelected(item);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(FilterSettingsActivity.class.getName(), intent.getComponent().getClassName());
        menuController.pause().stop();
        filtersController = Robolectric.buildActivity(FilterSettingsActivity.class, intent).setup();
        return filtersController.get();
    }

    /** Back from the settings to the list. */
    private void closeFilters(FilterSettingsActivity filters) {
        filters.onBackPressed();
        filtersController.pause();
        menuController.restart().start().resume();
        filtersController.stop().destroy();
    }

    private static void select(Activity activity, int spinner, int position) throws Exception {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /** Logs in from the launcher as JobTest.login does, keeping the menu's controller, and waits for the first sync. */
    private MenuActivity syncedMenu() throws Exception {
        StartActivity start = install();
        ((EditText) start.findViewById(R.id.username)).setText(PHONE);
        logIn(start, PASSWORD);
        menuController = Robolectric.buildActivity(MenuActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        final MenuActivity menu = menuController.get();
        waitUntil("the first sync ends", new Callable<Boolean>() {
            public Boolean call() {
                return !MenuActivity.loading && rows(menu, R.id.helper_string).equals(Arrays.asList("4 задания"));
            }
        });
        return menu;
    }

    /** An item of the activity's action bar menu. */
    public static MenuItem actionBarItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(id);
    }

    /** The shown texts under the id in the rows of the menu's task list, as scrolling shows them. */
    public static List<String> rows(MenuActivity menu, int id) {
        View refreshable = ((BaseListFragment) menu.mFragment).list;
        ListView list = refreshable == null ? null : (ListView) refreshable.findViewById(android.R.id.list);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View text = list.getAdapter().getView(i, null, list).findViewById(id);
            if (text != null && text.getVisibility() == View.VISIBLE) {
                texts.add(((TextView) text).getText().toString());
            }
        }
        return texts;
    }

    /** Waits until the list on screen, loaded and not about to be replaced, shows the texts. */
    public static void waitUntilRows(final MenuActivity menu, final int id, final String... texts) throws Exception {
        try {
            waitUntil("the list shows " + Arrays.toString(texts), new Callable<Boolean>() {
                public Boolean call() {
                    return !MenuActivity.loading && menu.mFragment.isResumed() && rows(menu, id).equals(Arrays.asList(texts));
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", not " + rows(menu, id));
        }
    }

    /** Taps the row or button that shows the text. */
    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Taps the row or button under the root that shows the text. */
    static void click(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Drags the list down from its top and lets go. */
    private static void pull(Activity activity) {
        View list = activity.findViewById(R.id.taskList);
        long now = SystemClock.uptimeMillis();
        float distance = 200 * activity.getResources().getDisplayMetrics().density;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
    }
}
