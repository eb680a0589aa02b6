package ru.cyvino.database.model.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import ru.cyvino.JobTest;
import ru.cyvino.R;
import ru.cyvino.activity.GeoTagStepActivity;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.activity.PictureViewActivity;
import ru.cyvino.activity.RecordAudioService;
import ru.cyvino.activity.RecordPrimeAudioService;
import ru.cyvino.activity.SelectDropActivity;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.barcode.BarcodeActivity;
import ru.cyvino.barcode.BarcodeZActivity;
import ru.cyvino.camera.CameraActivity;
import ru.cyvino.camera.CustomGalleryActivity;
import ru.cyvino.camera.PhotoPreviewActivity;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.geolocation.SingleLocationService;
import ru.cyvino.project.TaskFlowActivity;

/**
 * The element formats of task 101's scenario, answered on the flow screen as a user does and
 * read back from the answers table.
 */
public class ElementJobsTest extends JobTest {

    private static final String SHELF_CODE = "4600000000017";

    private final Map<Class<? extends Service>, ServiceController<?>> recorders =
            new HashMap<Class<? extends Service>, ServiceController<?>>();
    private ActivityController<TaskFlowActivity> controller;
    private TaskFlowActivity flow;

    @Test
    public void questionStepStoresInputsSelectsHiddenValuesAndCounter() throws Exception {
        reachQuestions();
        assertNotNull(shown(TextView.class, "Полка с молочной продукцией"));
        assertNotNull(shown(TextView.class, "Найдите полку и ответьте на вопросы."));
        content().findViewById(R.id.image_view).performClick();
        Intent picture = shadowOf(flow).getNextStartedActivity();
        assertEquals(PictureViewActivity.class.getName(), picture.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(PictureViewActivity.class, picture).setup().get().isFinishing());

        // Nothing answered: the required name, number and brands block the step.
        next();
        dismissInvalidStep();

        shown(EditText.class, "Иван").setText("Пётр");
        EditText digits = shown(EditText.class, "Сколько полок");
        digits.getText().append("1x2");
        assertEquals("12", digits.getText().toString());

        content().findViewById(R.id.selected_text).performClick();
        controller.pause();
        SelectDropActivity select = Robolectric.buildActivity(SelectDropActivity.class,
                shadowOf(flow).getNextStartedActivity()).setup().get();
        shown(select.getWindow().getDecorView(), CompoundButton.class, "Частичная").performClick();
        shown(select.getWindow().getDecorView(), CompoundButton.class, "Меньше половины").performClick();
        assertTrue(select.isFinishing());
        controller.resume();
        assertEquals("Меньше половины", ((TextView) content().findViewById(R.id.selected_text)).getText().toString());

        shown(CompoundButton.class, "Нет").performClick();
        shown(EditText.class, "Каких ценников нет").setText("Нет на кефир");
        shown(CompoundButton.class, "Первая").performClick();
        shown(EditText.class, "Где стоит первая марка").setText("У входа");
        shown(CompoundButton.class, "Вторая").performClick();

        content().findViewById(R.id.plus).performClick();
        content().findViewById(R.id.plus).performClick();
        content().findViewById(R.id.minus).performClick();

        next();
        assertNotNull(shown(TextView.class, "Управляющий: Пётр, полок: 12"));
        assertEquals("Пётр", stored("e4"));
        assertEquals("12", stored("e5"));
        assertEquals("[\"Частичная\",\"Меньше половины\"]", stored("e6"));
        assertEquals("[\"Нет\"]", stored("e7"));
        assertEquals("Нет на кефир", stored("e8"));
        assertEquals("[\"Первая\",\"Вторая\"]", stored("e9"));
        assertEquals("У входа", stored("e10"));
        assertEquals("planned", stored("e11"));
        assertEquals("[\"Центр\"]", stored("e12"));
        assertEquals("1", stored("e13"));
    }

    @Test
    public void inAppCameraPhotosAreCountedAndThePreviewDeletesTheOneTooMany() throws Exception {
        reachQuestions();
        passQuestionStep();
        Intent cameraIntent = tapPhoto();
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        takePhotos(cameraIntent, 4);

        // Over the maximum of 3: the element asks to delete one and the step is blocked.
        assertEquals(String.format(app.getString(R.string.photos_delete), 1),
                ((TextView) content().findViewById(R.id.amount_text)).getText().toString());
        next();
        dismissInvalidStep();

        RecyclerView photos = (RecyclerView) content().findViewById(R.id.mediaPhotoContainer);
        assertEquals(4, photos.getAdapter().getItemCount());
        photos.getChildAt(0).performClick();
        controller.pause();
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class,
                shadowOf(flow).getNextStartedActivity()).setup().get();
        preview.findViewById(R.id.photo_delete).performClick();
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(String.format(app.getString(R.string.photos_needed_from_to), 1, 3),
                ((TextView) content().findViewById(R.id.amount_text)).getText().toString());

        JSONArray stored = new JSONArray(stored("e20"));
        assertEquals(3, stored.length());
        for (int i = 0; i < 3; i++) {
            File photo = new File(Uri.parse(stored.getString(i)).getPath());
            assertTrue(photo.getName(), photo.getName().startsWith("photo_t101_") && photo.length() > 0);
        }
        next();
        assertNotNull(content().findViewById(R.id.date));
    }

    @Test
    public void systemCameraAndGalleryPhotosAreScaledIntoTheAnswer() throws Exception {
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        File shelf = media.add(jpeg("shelf.jpg", 1600, 1200));
        File door = media.add(jpeg("door.jpg", 600, 800));
        reachQuestions(R.id.camera_prefs_second);
        passQuestionStep();

        Intent capture = tapPhoto();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app writes its picture where the media store row points.
        File taken = media.path((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        jpeg(taken.getName(), 800, 600).renameTo(taken);
        controller.pause();
        shadowOf(flow).receiveResult(capture, Activity.RESULT_OK, null);
        controller.resume();
        assertFalse(taken.exists());

        // The second photo element also takes pictures from the gallery: its chooser offers both.
        elementAt(2).findViewById(R.id.media_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(flow).getNextStartedActivity();
        controller.pause();
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, pick).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid);
        for (int i = 0; i < grid.getCount(); i++) {
            if (!grid.getItemAtPosition(i).equals(taken.getPath())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        gallery.findViewById(R.id.gallery_done).performClick();
        shadowOf(flow).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        controller.resume();

        JSONArray stored = new JSONArray(stored("e20"));
        assertEquals(1, stored.length());
        stored.put(new JSONArray(stored("e25")).get(0)).put(new JSONArray(stored("e25")).get(1));
        int[][] sizes = {{1024, 768}, {1024, 768}, {576, 768}};
        for (int i = 0; i < 3; i++) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(Uri.parse(stored.getString(i)).getPath(), bounds);
            assertEquals(sizes[i][0], bounds.outWidth);
            assertEquals(sizes[i][1], bounds.outHeight);
        }
        assertTrue(shelf.exists() && door.exists());
    }

    @Test
    public void barcodesAreTypedAndScannedUpToTheirMaximumAndSkuIsPickedFromItsList() throws Exception {
        // The device: a back camera that focuses, its sensor turned as phones have it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        reachQuestions();
        passQuestionStep();
        View barcodes = element(R.id.barcode_background);
        EditText typed = (EditText) barcodes.findViewById(R.id.barCodeEditText);
        typed.setText("4607001");
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);

        barcodes.findViewById(R.id.barCodeScanerBtn).performClick();
        Intent scan = shadowOf(flow).getNextStartedActivity();
        assertEquals(BarcodeZActivity.class.getName(), scan.getComponent().getClassName());
        controller.pause();
        final BarcodeZActivity scanner = Robolectric.buildActivity(BarcodeZActivity.class, scan).setup().get();
        final ZXingScannerView view = (ZXingScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        waitUntil("the scanner's camera is open", new Callable<Boolean>() {
            public Boolean call() {
                return ReflectionHelpers.getField(view, "mCameraWrapper") != null;
            }
        });
        CameraWrapper camera = ReflectionHelpers.getField(view, "mCameraWrapper");
        ShadowLooper.idleMainLooper();
        view.onPreviewFrame(frame(SHELF_CODE), camera.mCamera);
        ShadowLooper.idleMainLooper();
        assertTrue(scanner.isFinishing());
        shadowOf(flow).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        controller.resume();
        barcodes = element(R.id.barcode_background);
        assertEquals(String.format(app.getString(R.string.barcodes_needed_no_more), 2),
                ((TextView) barcodes.findViewById(R.id.amount_text)).getText().toString());

        // A third code is one too many: the step is blocked until it is deleted.
        typed = (EditText) barcodes.findViewById(R.id.barCodeEditText);
        typed.setText("4607002");
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(String.format(app.getString(R.string.barcodes_delete), 1),
                ((TextView) barcodes.findViewById(R.id.amount_text)).getText().toString());
        next();
        dismissInvalidStep();
        ViewGroup codes = (ViewGroup) element(R.id.barcode_background).findViewById(R.id.mediaBarCodeContainer);
        codes.getChildAt(2).findViewById(R.id.deleteCodeBtn).performClick();
        assertEquals("[\"4607001\",\"" + SHELF_CODE + "\"]", stored("e21"));

        AutoCompleteTextView sku = (AutoCompleteTextView) content().findViewById(R.id.skuEditText);
        sku.requestFocus();
        ShadowLooper.idleMainLooper();
        assertTrue(sku.isPopupShowing());
        assertEquals(2, sku.getAdapter().getCount());
        sku.setText("кеф");
        ShadowLooper.idleMainLooper();
        assertEquals(1, sku.getAdapter().getCount());
        assertEquals("4600000000024", sku.getAdapter().getItem(0));
        sku.setListSelection(0);
        sku.performCompletion();
        ShadowLooper.idleMainLooper();
        assertEquals("4600000000024", new JSONObject(stored("e22")).getString("code"));
    }

    /** BarcodeActivity loads zbar's native iconv, which Robolectric skips in instrumented packages. */
    @Test
    @Config(instrumentedPackages = "ru.cyvino.barcode")
    public void theSettingsChooseTheZbarScannerWhosePreviewFrameGivesTheCode() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        reachQuestions(R.id.barcode_additional);
        passQuestionStep();
        element(R.id.barcode_background).findViewById(R.id.barCodeScanerBtn).performClick();
        Intent scan = shadowOf(flow).getNextStartedActivity();
        assertEquals(BarcodeActivity.class.getName(), scan.getComponent().getClassName());
        controller.pause();
        BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class, scan).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        // The code counts once it has been read in five frames in a row; two codes read in turns
        // never count.
        byte[] frame = frame(SHELF_CODE);
        byte[] other = frame("4607001");
        for (byte[] each : new byte[][] {other, other, frame, frame, other, other, frame, frame}) {
            shadowOf(camera).invokePreviewCallback(each);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(scanner.isFinishing());
        for (int i = 0; i < 5; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(scanner.isFinishing());
        shadowOf(flow).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        controller.resume();
        assertEquals("[\"" + SHELF_CODE + "\"]", stored("e21"));
    }

    @Test
    public void audioIsRecordedThenPlayedAndTheHiddenAudioRecordsTheVisitAroundIt() throws Exception {
        // Every recording on this device plays for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        reachQuestions();
        passQuestionStep();
        hostRecorders();
        assertTrue(recorders.containsKey(RecordPrimeAudioService.class));

        // Recording a note stops the hidden recorder, whose clip then holds the visit so far.
        content().findViewById(R.id.recordAudioBtn).performClick();
        hostRecorders();
        assertFalse(recorders.containsKey(RecordPrimeAudioService.class));
        assertEquals(1, new JSONArray(stored("e24")).length());
        MediaRecorder recorder = ReflectionHelpers.getField(recorders.get(RecordAudioService.class).get(), "mediaRecorder");
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadowOf(recorder).getAudioEncoder());
        assertTrue(shadowOf(recorder).getOutputPath().startsWith(new File(app.getFilesDir(), "audios").getPath()));

        // Next stops the recording first and goes on once the note is stored (here it stays: the
        // step still lacks its photo); the hidden recorder starts again.
        next();
        hostRecorders();
        hostRecorders();
        dismissInvalidStep();
        assertTrue(recorders.containsKey(RecordPrimeAudioService.class));
        JSONArray note = new JSONArray(stored("e23"));
        assertEquals(1, note.length());

        View audio = element(R.id.recordAudioBtn);
        assertEquals("00:03", ((TextView) audio.findViewById(R.id.audio_time)).getText().toString());
        audio.findViewById(R.id.playStopBtn).performClick();
        MediaPlayer playing = players.get(players.size() - 1);
        assertTrue(playing.isPlaying());
        File clip = new File(new File(app.getFilesDir(), "audios"), note.getJSONObject(0).getString("path"));
        assertEquals(DataSource.toDataSource(clip.getPath()), shadowOf(playing).getDataSource());
    }

    @Test
    public void aRecordingStartedAgainKeepsItsClipAndThePlayersTimerEndsWithTheScreen() throws Exception {
        reachQuestions();
        passQuestionStep();
        content().findViewById(R.id.recordAudioBtn).performClick();
        hostRecorders();
        // The system hands the running recorder a further start.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        recorders.get(RecordAudioService.class).startCommand(0, 2);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        recorders.remove(RecordAudioService.class).destroy();
        assertEquals(2, new JSONArray(stored("e23")).length());

        Object player = ReflectionHelpers.getField(flow.getElement("voice_note"), "helper");
        Timer timer = ReflectionHelpers.getField(player, "timer");
        controller.pause().stop().destroy();
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the progress timer outlives the screen");
        } catch (IllegalStateException expected) {
            // a cancelled timer takes no task
        }
    }

    @Test
    public void datesTableAndGeotagFromTheMapPointOrTypedAreStored() throws Exception {
        reachQuestions();
        passQuestionStep();
        takePhotos(tapPhoto(), 1);
        next();

        pick(elementAt(0).findViewById(R.id.date), 2024, 2, 5);
        pick(elementAt(1).findViewById(R.id.time), 9, 5);
        pick(elementAt(2).findViewById(R.id.date), 2024, 1, 29);
        pick(elementAt(2).findViewById(R.id.time), 18, 30);
        pick(elementAt(3).findViewById(R.id.date), 2025, 10, 1);
        assertEquals("05.03.2024", ((TextView) elementAt(0).findViewById(R.id.date)).getText().toString());
        assertEquals("05.03.2024", new JSONObject(stored("e30")).getString("date"));
        assertEquals("09:05", new JSONObject(stored("e31")).getString("time_string"));
        assertEquals("29.02.2024", new JSONObject(stored("e32")).getString("date"));
        assertEquals("18:30", new JSONObject(stored("e32")).getString("time_string"));
        assertEquals("11.2025", new JSONObject(stored("e33")).getString("date"));

        // Table: a row is chosen, then its values; the exclusive value replaces the others.
        shown(TextView.class, "Молоко").performClick();
        shown(ToggleButton.class, "Есть").performClick();
        shown(TextView.class, "Кефир").performClick();
        shown(ToggleButton.class, "Есть").performClick();
        shown(ToggleButton.class, "Нет").performClick();
        JSONArray table = new JSONArray(stored("e35"));
        for (int i = 0; i < table.length(); i++) {
            assertEquals(table.getJSONObject(i).getString("key").equals("Молоко") ? "[0]" : "[1]",
                    table.getJSONObject(i).getJSONArray("values").toString());
        }

        // Geotag: the fix near the shop centres the map, and the stand-in names the address.
        elementAt(4).findViewById(R.id.containeradress).performClick();
        Intent map = shadowOf(flow).getNextStartedActivity();
        controller.pause();
        ActivityController<GeoTagStepActivity> geoController = Robolectric.buildActivity(GeoTagStepActivity.class, map).setup();
        final GeoTagStepActivity geo = geoController.get();
        // The map opens at 0, 0, which is no point yet and is not looked up.
        final TextView address = (TextView) geo.findViewById(R.id.address_text);
        assertEquals(app.getString(R.string.no_address), address.getText().toString());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7651);
        fix.setLongitude(37.6057);
        SingleLocationService.geoTagListener.onLocationChanged(fix);
        waitUntil("the address of the point shows", new Callable<Boolean>() {
            public Boolean call() {
                return address.getText().toString().equals("Россия, Москва, Тверская улица, 7");
            }
        });
        shown(geo.getWindow().getDecorView(), Button.class, app.getString(R.string.done)).performClick();
        geoController.pause().stop().destroy();
        controller.resume();
        JSONObject place = new JSONObject(stored("e34"));
        assertEquals(55.7651, place.getDouble("lat"), 1e-6);
        assertEquals("Россия, Москва, Тверская улица, 7", place.getString("address"));
        assertFalse(place.getBoolean("manual"));
        assertEquals("Россия, Москва, Тверская улица, 7", ((TextView) elementAt(4).findViewById(R.id.address_text)).getText().toString());

        // Typed by hand: the typed street and house join the stored parts and mark the address manual.
        elementAt(4).findViewById(R.id.containeradress).performClick();
        controller.pause();
        geoController = Robolectric.buildActivity(GeoTagStepActivity.class, shadowOf(flow).getNextStartedActivity()).setup();
        // Reopened at 0, 0 before a fix, the map keeps the stored address.
        final long settled = System.currentTimeMillis() + 2000;
        waitUntil("the reopened map has had time to look up its start", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                assertEquals("Россия, Москва, Тверская улица, 7", new JSONObject(stored("e34")).getString("address"));
                return System.currentTimeMillis() > settled;
            }
        });
        ((EditText) geoController.get().findViewById(R.id.street_et)).setText("Новая улица");
        ((EditText) geoController.get().findViewById(R.id.house_et)).setText("9");
        shown(geoController.get().getWindow().getDecorView(), Button.class, app.getString(R.string.done)).performClick();
        geoController.pause().stop().destroy();
        controller.resume();
        place = new JSONObject(stored("e34"));
        assertTrue(place.getBoolean("manual"));
        assertEquals("Россия, Москва, Новая улица, 9", place.getString("address"));
        assertEquals(55.7651, place.getDouble("lat"), 1e-6);
        assertEquals("Россия, Москва, Новая улица, 9", ((TextView) elementAt(4).findViewById(R.id.address_text)).getText().toString());
    }

    // -------------------- helpers --------------------

    /**
     * Starts a new report of task 101 from its details, as startReport does, keeping the flow's
     * controller so that it can pause while another screen is on top; then a fix at the shop
     * passes the reach-place step. The given buttons of the settings screen are chosen first.
     */
    private void reachQuestions(int... settings) throws Exception {
        MenuActivity menu = loginAndSync(101);
        if (settings.length > 0) {
            menu.findViewById(R.id.slidingSettings).performClick();
            ShadowLooper.idleMainLooper();
            for (int setting : settings) {
                menu.findViewById(setting).performClick();
            }
        }
        TaskDetailActivity detail = openTask(101);
        detail.findViewById(R.id.task_start).performClick();
        controller = Robolectric.buildActivity(TaskFlowActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        flow = controller.get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7649);
        fix.setLongitude(37.6055);
        fix.setAccuracy(10);
        LocalBroadcastManager.getInstance(flow).sendBroadcast(new Intent("location_event").putExtra("location", fix));
        ShadowLooper.idleMainLooper();
        next();
    }

    /** Answers the required elements of the first question step and moves on. */
    private void passQuestionStep() {
        shown(EditText.class, "Иван").setText("Пётр");
        shown(EditText.class, "Сколько полок").setText("3");
        shown(CompoundButton.class, "Вторая").performClick();
        next();
    }

    /** The whole view of the element that holds the view with the given id. */
    private View element(int id) {
        View view = content().findViewById(id);
        while (view.getParent() != ((ViewGroup) content()).getChildAt(0)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * A camera preview frame (NV21, 640 x 480, the shadow camera's preview size) whose luminance
     * shows the code as a QR code where the ZXing scanner's frame crops the portrait screen.
     */
    private static byte[] frame(String code) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 170, 170);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                boolean dark = x >= 122 && x < 292 && y >= 234 && y < 404 && matrix.get(x - 122, y - 234);
                frame[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    /**
     * Plays the system's part for the two recorders: runs those the app started, destroys those
     * it stopped, and reports the running ones to ServiceManager through the activity manager.
     */
    private void hostRecorders() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<?> stopped = recorders.remove(service(intent));
            if (stopped != null) {
                stopped.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = service(intent);
            if (service != null && !recorders.containsKey(service)) {
                recorders.put(service, Robolectric.buildService(service, intent).create().startCommand(0, 1));
            }
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
        for (Class<? extends Service> service : recorders.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        ShadowLooper.idleMainLooper();
    }

    private static Class<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        return name.equals(RecordAudioService.class.getName()) ? RecordAudioService.class
                : name.equals(RecordPrimeAudioService.class.getName()) ? RecordPrimeAudioService.class : null;
    }

    /** The element view at the given position of the step shown. */
    private View elementAt(int position) {
        return ((ViewGroup) ((ViewGroup) content()).getChildAt(0)).getChildAt(1 + 2 * position);
    }

    /** Taps the shelf photo element, which opens the camera that the settings choose. */
    private Intent tapPhoto() {
        content().findViewById(R.id.media_text).performClick();
        return shadowOf(flow).getNextStartedActivity();
    }

    /** Takes the photos with the in-app camera that the intent opens and returns to the flow. */
    private void takePhotos(Intent cameraIntent, int count) throws Exception {
        controller.pause();
        CameraActivity camera = takeInAppPhotos(cameraIntent, count);
        assertTrue(camera.isFinishing());
        shadowOf(flow).receiveResult(cameraIntent, Activity.RESULT_OK, null);
        controller.resume();
        ShadowLooper.idleMainLooper();
    }

    private void next() {
        flow.findViewById(R.id.step_next).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The step refused to go on: its warning shows, and the user closes it. */
    private void dismissInvalidStep() {
        DialogFragment invalid = (DialogFragment) flow.getSupportFragmentManager().findFragmentByTag("invalidNext");
        assertNotNull(invalid);
        invalid.dismiss();
    }

    private View content() {
        return flow.findViewById(R.id.step_content);
    }

    private <T extends TextView> T shown(Class<T> type, String text) {
        return shown(content(), type, text, 0);
    }

    private static <T extends TextView> T shown(View root, Class<T> type, String text) {
        return shown(root, type, text, 0);
    }

    /** The index-th shown view of the type whose text, or else hint, starts with the given text. */
    private static <T extends TextView> T shown(View root, Class<T> type, String text, int index) {
        List<T> found = new ArrayList<T>();
        collect(root, type, text, found);
        assertTrue("no " + type.getSimpleName() + " '" + text + "' #" + index, found.size() > index);
        return found.get(index);
    }

    private static <T extends TextView> void collect(View view, Class<T> type, String text, List<T> found) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            TextView textView = (TextView) view;
            String shownText = textView.getText().length() > 0 ? textView.getText().toString()
                    : String.valueOf(textView.getHint());
            if (shownText.trim().startsWith(text)) {
                found.add(type.cast(view));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, text, found);
            }
        }
    }

    /** The value column of the report's answer to the element (data file id), or null. */
    private String stored(String elementId) {
        Cursor cursor = app.getContentResolver().query(ProjectContentProvider.ANSWERS_CONTENT_URI, new String[]{"value"},
                "element_id=? AND report_id=?", new String[]{"t101-" + elementId, String.valueOf(TaskFlowActivity.reportId)}, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** A JPEG picture of the given size, as a camera or the gallery holds it. */
    private File jpeg(String name, int width, int height) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * Stands in for the device's media store, which the system camera and the gallery fill:
     * image rows holding a file path and its size, all upright.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        private final List<File> rows = new ArrayList<File>();

        File add(File file) {
            rows.add(file);
            return file;
        }

        File path(Uri uri) {
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            add(new File(getContext().getExternalFilesDir(null), "IMG_" + rows.size() + ".jpg"));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (int i = 0; i < rows.size(); i++) {
                if (TextUtils.isDigitsOnly(uri.getLastPathSegment()) && Integer.parseInt(uri.getLastPathSegment()) != i + 1) {
                    continue;
                }
                File file = rows.get(i);
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    row[c] = columns[c].equals(MediaStore.MediaColumns.DATA) ? file.getPath()
                            : columns[c].equals(MediaStore.MediaColumns.SIZE) ? file.length() : 0;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
