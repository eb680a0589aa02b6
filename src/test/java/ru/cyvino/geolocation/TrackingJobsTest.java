package ru.cyvino.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.cyvino.FORAppApplication;
import ru.cyvino.JobTest;
import ru.cyvino.UploadLogService;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.MALogger;

/**
 * What the app sends by itself: the GPS track and the log.
 */
public class TrackingJobsTest extends JobTest {

    @Test
    public void locationsWhileRunningAreStoredAndUploaded() throws Exception {
        login();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(SingleLocationService.class, startedService(SingleLocationService.class)).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7649);
        fix.setLongitude(37.6055);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(1, DatabaseUtils.getTrackingData(app).size());

        ShadowLooper.idleMainLooper(FORAppApplication.TRACKING_RATE, TimeUnit.MILLISECONDS);
        waitUntil("the track is uploaded and dropped here", new Callable<Boolean>() {
            public Boolean call() {
                return server.trackingPoints().size() == 1 && DatabaseUtils.getTrackingData(app).isEmpty();
            }
        });
        Map<String, Object> point = server.trackingPoints().get(0);
        assertEquals(55.7649, ((Number) point.get("ltd")).doubleValue(), 1e-6);
        assertEquals(37.6055, ((Number) point.get("lgt")).doubleValue(), 1e-6);
        assertEquals("online", point.get("app_state"));
        assertEquals(17L, point.get("user_id"));
    }

    @Test
    public void uploadLogServiceSendsTheLogAndDeletesIt() throws Exception {
        // On a device the public FORApp folder and the backup folder are one; Robolectric keeps
        // its public folders apart from external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        login();
        final File log = new File(Environment.getExternalStoragePublicDirectory("FORApp"), "log.txt");
        waitUntil("the login's log is sent", new Callable<Boolean>() {
            public Boolean call() {
                return server.logs().size() == 1;
            }
        });

        MALogger.df("Журнал для поддержки");
        assertTrue(log.exists());
        Robolectric.buildService(UploadLogService.class, startedService(UploadLogService.class)).create().startCommand(0, 1);
        // The app goes on logging, so the file may come again, without the sent lines.
        waitUntil("the log is sent and deleted", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return server.logs().size() == 2
                        && (!log.exists() || !new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Журнал для поддержки"));
            }
        });
        List<String> logs = server.logs();
        assertTrue(logs.get(1), logs.get(1).contains("Журнал для поддержки"));
    }
}
