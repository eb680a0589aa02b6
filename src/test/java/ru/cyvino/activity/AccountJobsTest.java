package ru.cyvino.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import org.junit.Test;

import ru.cyvino.JobTest;
import ru.cyvino.User;

public class AccountJobsTest extends JobTest {

    @Test
    public void firstInstallStoresTheServerAndLoginReachesTheMenu() throws Exception {
        MenuActivity menu = login();
        assertEquals(server.url(), PreferenceManager.getDefaultSharedPreferences(app).getString("base_url", ""));
        assertFalse(User.getInstance().getUserToken(menu).isEmpty());
    }
}
