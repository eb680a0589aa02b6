package ru.cyvino.activity.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import ru.cyvino.JobTest;
import ru.cyvino.R;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.fragment.menu.lists.TaskListJobsTest;

/**
 * The tasks' map from the list's map item: the map preference picks Yandex or Google, every
 * task with a place gets one marker, and a marker opens its task. The map stand-ins show markers
 * as tappable views inside the map view.
 */
public class TaskMapJobsTest extends JobTest {

    @Test
    public void theYandexMapHasAPlacemarkPerGeoTaskAndEachOpensItsTask() throws Exception {
        TaskYandexMapActivity map = openMap("yandex", TaskYandexMapActivity.class);
        final ViewGroup placemarks = (ViewGroup) ((ViewGroup) map.findViewById(R.id.map)).getChildAt(0);
        waitUntil("the placemarks are drawn", new Callable<Boolean>() {
            public Boolean call() {
                return placemarks.getChildCount() > 0;
            }
        });
        List<Long> opened = new ArrayList<Long>();
        for (int i = 0; i < placemarks.getChildCount(); i++) {
            assertEquals(ImageView.class, placemarks.getChildAt(i).getClass());
            placemarks.getChildAt(i).performClick();
            opened.add(next(map, TaskDetailActivity.class).getIntent().getLongExtra("task_id", 0));
        }
        assertEquals(3, opened.size());
        assertEquals(new HashSet<Long>(Arrays.asList(101L, 102L, 104L)), new HashSet<Long>(opened));
    }

    @Test
    public void theGoogleMapHasAMarkerPerGeoTaskWhoseInfoWindowOpensItsTask() throws Exception {
        final TaskGoogleMapActivity map = openMap("google", TaskGoogleMapActivity.class);
        final List<TextView> markers = new ArrayList<TextView>();
        waitUntil("the map has loaded and a marker's info window opens its task", new Callable<Boolean>() {
            public Boolean call() {
                markers.clear();
                collectTexts(map.findViewById(R.id.google_map_layout), markers);
                for (TextView marker : markers) {
                    if (marker.getText().toString().startsWith("Обход района у парка\n")) {
                        marker.performClick();
                    }
                }
                return shadowOf(map).peekNextStartedActivity() != null;
            }
        });
        assertEquals(3, markers.size());
        TaskDetailActivity detail = next(map, TaskDetailActivity.class);
        assertEquals("Обход района у парка", ((TextView) detail.findViewById(R.id.task_title)).getText().toString());
    }

    /**
     * The map item of the task list's menu, shown once the synced list has tasks with places,
     * with the instance's map provider as given.
     */
    private <T extends android.app.Activity> T openMap(String provider, Class<T> expected) throws Exception {
        final MenuActivity menu = loginAndSync(104);
        app.getSharedPreferences("lastuserprefs", Context.MODE_PRIVATE).edit().putString("map_preference", provider).commit();
        waitUntil("the list shows its map item", new Callable<Boolean>() {
            public Boolean call() {
                return !MenuActivity.loading && TaskListJobsTest.actionBarItem(menu, R.id.map_menu_item).isVisible();
            }
        });
        MenuItem item = TaskListJobsTest.actionBarItem(menu, R.id.map_menu_item);
        menu.onOptionsItemSelected(item);
        Intent intent = shadowOf(menu).peekNextStartedActivity();
        assertEquals("my", intent.getStringExtra("list"));
        return next(menu, expected);
    }

    private static void collectTexts(View view, List<TextView> texts) {
        if (view instanceof TextView) {
            texts.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
