package ru.cyvino.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import ru.cyvino.JobTest;
import ru.cyvino.R;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.fragment.menu.lists.GroupedTasksFragment;

/**
 * The menu's no-connection label. The connection check pings the hosts of the ping_hosts
 * setting, this machine here; on the JVM there is no /system/bin/ping, so every check finds the
 * network down, and only an answer of the server takes the label away.
 */
public class ConnectionJobsTest extends JobTest {

    @Test
    public void theLabelShowsWhileTheServerIsUnreachableAndGoesWhenTheTasksComeAgain() throws Exception {
        final MenuActivity menu = loginAndSync(101);
        final View label = menu.findViewById(R.id.menu_no_connection);
        CheckBox networkState = (CheckBox) menu.findViewById(R.id.networkState);
        // A refresh asked for while the sync still loads scenarios is dropped.
        waitUntil("the synced tasks take the label away", new Callable<Boolean>() {
            public Boolean call() {
                return label.getVisibility() == View.GONE && !MenuActivity.loading;
            }
        });

        unreachable();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("the label shows", new Callable<Boolean>() {
            public Boolean call() {
                return label.getVisibility() == View.VISIBLE;
            }
        });
        assertFalse(networkState.isChecked());
        final GroupedTasksFragment tasks = (GroupedTasksFragment) menu.mFragment;
        tasks.list.setRefreshing(true);
        waitUntil("the refresh fails", new Callable<Boolean>() {
            public Boolean call() {
                return menu.getString(R.string.failed_to_load_tasks).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(View.VISIBLE, label.getVisibility());

        AndroidAPIManager.setServer(server.url());
        tasks.list.onRefreshComplete();
        tasks.list.setRefreshing(true);
        waitUntil("the tasks come and the label goes", new Callable<Boolean>() {
            public Boolean call() {
                return label.getVisibility() == View.GONE;
            }
        });
        assertTrue(networkState.isChecked());
    }
}
