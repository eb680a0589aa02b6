package ru.cyvino.project;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.cyvino.FORAppApplication;
import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.activity.BaseMAActivity;
import ru.cyvino.activity.RecordAudioService;
import ru.cyvino.activity.TroubleFragment;
import ru.cyvino.api.DefaultDialoger;
import ru.cyvino.api.ResponseDialogInterface;
import ru.cyvino.camera.CustomGalleryActivity;
import ru.cyvino.database.model.Report;
import ru.cyvino.database.model.Scenario;
import ru.cyvino.database.model.Task;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerBarcode;
import ru.cyvino.database.model.answer.AnswerInput;
import ru.cyvino.database.model.answer.AnswerPhoto;
import ru.cyvino.database.model.answer.AnswerSKU;
import ru.cyvino.database.model.answer.AnswerSelect;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.element.ElementAudio;
import ru.cyvino.database.model.element.ElementBarcode;
import ru.cyvino.database.model.element.ElementHidden;
import ru.cyvino.database.model.element.ElementHiddenAudio;
import ru.cyvino.database.model.element.ElementSKU;
import ru.cyvino.database.model.element.ElementSelectFlatHidden;
import ru.cyvino.database.model.step.Step;
import ru.cyvino.database.model.step.StepLogic;
import ru.cyvino.database.model.step.StepQuestion;
import ru.cyvino.database.model.step.StepReachPlace;
import ru.cyvino.geolocation.SingleLocationService;
import ru.cyvino.project.fragment.ReachPlaceFragment;
import ru.cyvino.utils.CacheManager;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.MediaFileNamingUtils;
import ru.cyvino.utils.MemoryManager;
import ru.cyvino.utils.RealPathUtil;
import ru.cyvino.utils.ServiceManager;

public class TaskFlowActivity extends BaseMAActivity implements ResponseDialogInterface,
        ReachPlaceFragment.PositionListener, Answer.ValueChangeListener, Element.ElementListener {

    public static final int PHOTO_REQUEST = 0;
    public static final int FINISH_REQUEST = 1;
    public static final int TROUBLE_REQUEST = 2;
    public static final int BARCODE_REQUEST = 3;
    public static final int GALLERY_REQUEST = 4;
    public static final int NEXT_STEP_REQUEST = 5;
    public static final int CUSTOM_PHOTO_REQUEST = 6;

    private static final int PHOTO_WIDTH = 1024;
    private static final int PHOTO_HEIGHT = 768;
    public static boolean recordAllTime = false;
    public static boolean notStopAudioRecording = false;
    /**
     * These fields are static, so there is one value for all instances of this activity.
     */
    public static long reportId;
    public static String primeAudioId = "";
    public static Scenario scenario;
    public boolean exitFlag = false;
    protected boolean scrollToTop = false;
    BitmapDrawable iconBitmap;
    boolean canStartNewReport;
    boolean startedNewReport;
    Handler handler;
    Map<Integer, String> stepsToRecordAudio;
    public String scenarioId;
    protected TaskFlowManager mManager;
    private Uri mPhotoUri;
    private long taskId;
    private TextView stepNext;
    private TextView stepBack;
    private TextView stepFinish;
    private ProgressBar stepProgress;
    private TroubleFragment troubleFragment;
    protected int stepsCount;
    private boolean isTrouble = false;
    /**
     * Processing Step transitions flag
     */
    private boolean processing;
    private boolean returning;
    private BroadcastReceiver receiver;
    private TextView noConnectionLabel;
    protected Step step;
    protected Element element;
    private ElementAudio elementAudio;
    private volatile boolean goForwardOnAudioServiceStopped = false;
    public boolean goingback = false;
    /**
     * Shows the next button again and moves forward when the reach-place wait runs out
     */
    Runnable reachPlaceTimer = new Runnable() {

        @Override
        public void run() {
            try {
                if (stepNext != null) {
                    stepNext.setVisibility(View.VISIBLE);
                    onNextClick(null);
                }
            } catch (Exception e) {
                //ignore
            }
        }
    };
    private int currentStepNum;

    @Override
    public void onPositionUpdated() {
        validate();
    }

    protected void onLeaveActivity() {
        ServiceManager.stopAudioService(this);
        // exitFlag makes onPause clear the running-task flag when the activity is left on purpose.
        exitFlag = true;
        finish();
    }

    public void setElementIsDrawn(boolean isDrawn, String elementId) {
        if (step instanceof StepQuestion) {
            ((StepQuestion) step).setElementIsDrawn(isDrawn, elementId);
        }
    }

    public Element getElement(String elementId) {
        if (step instanceof StepQuestion) {
            return ((StepQuestion) step).getElement(elementId);
        }
        return null;
    }

    protected void validate() {
        View view = findViewById(R.id.reachplace_warning);
        // The reach-place warning follows step validity. It is re-run on position updates and
        // answer changes.
        if (view != null && step != null) {
            int visibility = step.isValid(reportId) ? View.GONE : View.VISIBLE;
            view.setVisibility(visibility);
        }
    }

    @Override
    public void doPositiveClick(String tag) {
        if (tag.equals("invalidNext")) {
            ServiceManager.stopAudioService(this);
            mManager.setTrouble();
            iterateProcess();
        } else if (tag.equals("leave")) {
            onLeaveActivity();
        }
    }

    @Override
    public void doNegativeClick(String tag) {

    }

    private class AudioBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts are handled on the main looper because they touch views and the step
            // state.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (elementAudio == null) {
                        return;
                    }

                    final String action = intent.getAction();
                    if ("recorder_stopped".equals(action)) {
                        elementAudio.reloadAnswer();

                        // Starting a per-element recording stops the prime recorder (performTask
                        // case 5). This restarts it when recording should cover the whole flow.
                        if (recordAllTime) {
                            ServiceManager.startPrimeAudioService(context);
                        }

                        // The deferred forward move from onNextClick is taken once, after the
                        // answer is reloaded.
                        if (goForwardOnAudioServiceStopped) {
                            goForwardOnAudioServiceStopped = false;
                            goForward();
                        }

                    } else if ("recorder_started".equals(action)) {
                        elementAudio.setSeconds(0);
                    } else if ("recorder_time".equals(action)) {
                        elementAudio.setSeconds(intent.getIntExtra("seconds", 0));

                    }
                }
            });
        }
    }

    private void savePicture(File file, boolean del) {
        // The file length serves as a key. MediaStore rows are scanned newest first for one with
        // the same SIZE to read its ORIENTATION. If none matches, EXIF is used.
        long id = file.length();
        int orientation = -1;

        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.MediaColumns.SIZE},
                null, null,
                "date_added desc");

        if (cursor != null && cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                if (cursor.getLong(1) == id) {
                    orientation = cursor.getInt(0);
                    break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        if (orientation == -1) {
            try {
                ExifInterface exifReader = new ExifInterface(file.getAbsolutePath());
                orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File mFile = getOutputMediaFile();
        System.out.println("TEST1 GAL OUTPUTFILE " + mFile.getPath());
        FileOutputStream out = null;
        boolean saved = false;
        try {
            out = new FileOutputStream(mFile);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
            int height = bitmapOptions.outHeight;
            int width = bitmapOptions.outWidth;

            // Decoding is downsampled when either side is over 1000 px, to limit memory. The later
            // scale then sets the final size.
            if (height > 1000 || width > 1000) {
                bitmapOptions.inSampleSize = CacheManager.calculateInSampleSize(bitmapOptions, 1000, 1000);
            }

            bitmapOptions.inJustDecodeBounds = false;
            Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);

            Matrix matrix = new Matrix();
            int imgWidth = source.getWidth();
            int imgHeight = source.getHeight();
            Log.d("FAKE_PHOTO", "Width " + imgWidth + "; height " + imgHeight);
            float reScaleHeight = (float) PHOTO_HEIGHT / imgHeight;
            float reScaleWidth = (float) PHOTO_WIDTH / imgWidth;
            // The image is fitted inside 1024x768 keeping its aspect ratio, and smaller images are
            // scaled up. For example, 800x600 gives min(1.28, 1.28) = 1.28, so 1024x768. Portrait
            // 600x800 gives min(0.96, 1.71) = 0.96, so 576x768.
            float scale = Math.min(reScaleHeight, reScaleWidth);
            matrix.preScale(scale, scale);

            int rotate = 0;

            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    //does not change orientation
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }

            // Orientation -1 and the flip/transpose EXIF values leave rotate at 0. Rotation is
            // applied after the scale.
            matrix.postRotate(rotate);
            Bitmap rotated = Bitmap.createBitmap(source, 0, 0, imgWidth, imgHeight, matrix, true);

            int compressValue = User.getInstance().getCompressValue(this);

            rotated.compress(Bitmap.CompressFormat.JPEG, compressValue, out);
            source.recycle();
            // The cache holds the rotated bitmap under the output path. Only source is recycled.
            CacheManager.getInstance().put(mFile.getPath(), rotated);
            out.flush();
            out.close();

            AnswerPhoto photoAnswer = (AnswerPhoto) Answer.getOrCreateAnswerForElement(this, this.element, reportId);
            photoAnswer.addUri(Uri.fromFile(mFile).toString());
            saved = true;
            MALogger.vdf("Photo saved: " + Uri.fromFile(mFile).toString());

        } catch (FileNotFoundException e) {
            MALogger.ef("Photo. File not found: " + e.getMessage());
        } catch (IOException e) {
            MALogger.ef("Photo. Error accessing file: " + e.getMessage());
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            MALogger.ef("Photo. " + ex.getMessage());
            MALogger.logException(ex);
        } catch (Exception e) {
            MALogger.logException(e);
        } finally {
            System.out.println("TEST1 GAL OUTPUTFILE 2 " + mFile.getPath());
            if (!saved) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException closeError) {
                        MALogger.logException(closeError);
                    }
                }
                mFile.delete();
            }
            // The source file is deleted only when del is false, which is the PHOTO_REQUEST camera
            // capture. Gallery and custom-camera files are kept.
            if (!del) {
                file.delete();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MALogger.df("Task flow - activity finished: " + requestCode);
        if (requestCode == PHOTO_REQUEST) {
            scrollToTop = false;

            String realPath = getRealPathFromURI(mPhotoUri);

            if (realPath == null) {
                return;
            }

            File file = new File(realPath);

            // The result code is not checked here. Only a non-empty file at the inserted location
            // is processed.
            if (file.exists() && file.length() > 0) {
                savePicture(file, false);
            }

        } else if (requestCode == CUSTOM_PHOTO_REQUEST) {
            scrollToTop = false;

            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                String path = RealPathUtil.uriToFilename(this, data.getData());

                if (path == null) {
                    return;
                }
                File file = new File(path);
                if (file.exists() && file.length() > 0) {
                    savePicture(file, true);
                }
            }
        } else if (requestCode == GALLERY_REQUEST) {
            scrollToTop = false;

            if (resultCode == RESULT_OK && data != null) {
                // Each path in "all_path" is saved as its own photo on the same element.
                String[] paths = data.getStringArrayExtra("all_path");
                for (String path : paths) {
                    File file = new File(path);
                    if (file.exists() && file.length() > 0) {
                        savePicture(file, true);
                    }
                }
            }
        } else if (requestCode == FINISH_REQUEST) {
            scrollToTop = true;
            mManager.goBack();
        } else if (requestCode == TROUBLE_REQUEST) {
            // nothing to do
        } else if (requestCode == BARCODE_REQUEST) {
            if (data != null) {
                // The answer type decides how element is cast. element was set when the scanner
                // was launched, or restored from "elementId".
                Answer answer = Answer.getOrCreateAnswerForElement(this, element, reportId);
                if (answer instanceof AnswerBarcode) {
                    ((AnswerBarcode) answer).addCode(data.getStringExtra("code"));
                    ((ElementBarcode) element).handleResult();
                } else if (answer instanceof AnswerSKU) {
                    ((AnswerSKU) answer).setCode(data.getStringExtra("code"));
                    ((ElementSKU) element).handleResult();
                }
            }
        } else if (requestCode == NEXT_STEP_REQUEST) {
            mManager.goForward(step.markInHistory());
            scrollToTop = true;
            iterateProcess();
        }
    }

    private String getRealPathFromURI(Uri contentUri) {
        if (contentUri == null) {
            return null;
        }

        String realPath = null;
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);

        // A null cursor falls back to the Uri's own path. An empty cursor gives null, and the
        // caller then ignores the result.
        if (cursor == null) {
            realPath = contentUri.getPath();
        } else if (cursor.getCount() == 0) {
            return null;
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            realPath = cursor.getString(idx);
            cursor.close();
        }

        return realPath;
    }

    private File getOutputMediaFile() {
        Report report = Report.loadById(this, reportId);
        return MediaFileNamingUtils.getFileForPhoto(this, element, report.getTaskId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.step, menu);
        changeIcon();
        if (step != null) {
            // Menu item 0 (help) is shown only when the current step has a hint name.
            if (!MAStringUtils.isEmpty(step.getHintName()))
                menu.getItem(0).setVisible(true);
            else
                menu.getItem(0).setVisible(false);
        } else
            menu.getItem(0).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // In trouble mode the home button leaves trouble and returns to the step, instead
                // of offering to exit.
                if (mManager == null || !mManager.isTrouble()) {
                    showFinishDialog();
                } else {
                    mManager.clearTrouble();
                    iterateProcess();
                }
                break;
            case R.id.help_menu_item:
                Intent intent = new Intent(this, HintActivity.class);

                if (step != null) {
                    intent.putExtra("name", step.getHintName());
                }
                intent.putExtra("scenario_id", scenarioId);
                startActivity(intent);
                break;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("imageCaptureUri", mPhotoUri);
        outState.putString("savedScenarioId", scenarioId);
        outState.putLong("savedTaskId", taskId);
        outState.putLong("savedReportId", reportId);
        outState.putBoolean("canStartNewRep", canStartNewReport);
        // This marks the state as saved. The launching intent still carries isNew on recreation,
        // and without the flag onCreate would wipe the report history again.
        outState.putBoolean("cleared", true);
        if (element != null) {
            outState.putString("elementId", element.getId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        processing = false;

        boolean cleared = false;

        reportId = getIntent().getLongExtra("report_id", 0);
        scenarioId = getIntent().getStringExtra("scenario_id");
        taskId = getIntent().getLongExtra("task_id", 0);
        startedNewReport = getIntent().getBooleanExtra("isNew", false);
        canStartNewReport = getIntent().getBooleanExtra("canStartNew", false);

        if (savedInstanceState != null) {
            cleared = savedInstanceState.getBoolean("cleared");
            mPhotoUri = savedInstanceState.getParcelable("imageCaptureUri");

            String ssi = savedInstanceState.getString("savedScenarioId");

            ssi = ssi == null ? "" : ssi;

            if (!MAStringUtils.isEmpty(ssi) && MAStringUtils.isEmpty(ssi)) {
                scenarioId = ssi;
            }

            long si = savedInstanceState.getLong("savedTaskId");

            // Saved ids are used only when the intent did not supply them (0).
            if (si != 0 && taskId == 0) {
                taskId = si;
            }

            long sr = savedInstanceState.getLong("savedReportId");

            if (sr != 0 && reportId == 0) {
                reportId = sr;
            }

            String sei = savedInstanceState.getString("elementId");
            sei = sei != null ? sei : "";

            if (!MAStringUtils.isEmpty(sei)) {
                element = Element.loadById(this, sei);
            }
            canStartNewReport = savedInstanceState.getBoolean("canStartNewRep");
        }

        MALogger.df("In TaskFlow with report ID = " + reportId + ", taskID = " + taskId + ", scenarioID = " + scenarioId);
        mManager = TaskFlowManager.getByReportId(this, reportId);

        // Only a fresh launch of a new report clears history and preferences, not a recreation.
        if (startedNewReport && !cleared) {
            startedNewReport = false;
            mManager.history.clear();
            mManager.clearPreferences();
        }

        if (MAStringUtils.isEmpty(scenarioId)) {
            MALogger.vdf("Finished TaskFlow with Error. Cause: scenarioID == null in onCreate");
            finish();
            return;
        }

        scenario = Scenario.loadById(this, scenarioId);

        if (scenario == null) {
            MALogger.vdf("Finished TaskFlow with Error. Cause: scenario == null in onCreate");
            finish();
            return;
        }

        if (scenario.getSteps().size() == 0) {
            MALogger.vdf("Finished TaskFlow with Error. Cause: scenario steps size == 0 in onCreate of " +
                    "task " + taskId);
            Toast.makeText(this, getString(R.string.error_scenario), Toast.LENGTH_LONG).show();
            Task task = Task.loadById(this, taskId);

            // Scenarios are deleted only when no other running report of this task still needs
            // them.
            if (task.runningReports <= 1) {
                DatabaseUtils.deleteScenariosByTaskId(this, taskId);
            }

            finish();
            return;
        }

        // A stepsSize of 0 means the expected count is unknown, and the check is skipped.
        if (scenario.stepsSize != 0 && scenario.getSteps().size() != scenario.stepsSize) {
            MALogger.vdf("Finished TaskFlow with Error. Cause: scenario steps size not equal to scenario " +
                    "size in onCreate of task " + taskId);
            Toast.makeText(this, getString(R.string.error_scenario), Toast.LENGTH_LONG).show();
            Task task = Task.loadById(this, taskId);

            if (task.runningReports <= 1) {
                DatabaseUtils.deleteScenariosByTaskId(this, taskId);
            }
            finish();
            return;
        }

        setContentView(R.layout.step);
        noConnectionLabel = (TextView) findViewById(R.id.taskflow_no_connection);
        setupKeyboard(findViewById(R.id.step_wrapper));

        stepsCount = scenario.getSteps().size();

        int countOfAudioScenarioElements = 0;
        boolean onState = false;
        stepsToRecordAudio = new HashMap<Integer, String>();
        for (int i = 0; i < stepsCount; i++) {
            Step stepScenario = scenario.getSteps().get(i);

            if (stepScenario instanceof StepQuestion) {
                ArrayList<Element> elements = ((StepQuestion) stepScenario).getElements();

                for (int k = 0; k < elements.size(); k++) {
                    if (elements.get(k) instanceof ElementHiddenAudio) {
                        countOfAudioScenarioElements++;
                        // Each hidden audio element flips recording on or off, so audio covers the
                        // steps from an odd-numbered marker up to the next one. For example,
                        // markers in step indexes 1 and 3 give {1: id, 2: id}, and index 3 itself
                        // is not recorded.
                        onState = !onState;
                        primeAudioId = elements.get(k).getId();
                    } else if (elements.get(k) instanceof ElementHidden) {
                        // Hidden answers are written again on every onCreate. Their values come
                        // from the scenario, not from the user.
                        Answer answer = Answer.getOrCreateAnswerForElement(this, elements.get(k), reportId);
                        if (answer instanceof AnswerInput) {
                            ((AnswerInput) answer).setText(((ElementHidden) elements.get(k)).getValue());
                            answer.saveToDB();
                        }
                    } else if (elements.get(k) instanceof ElementSelectFlatHidden) {
                        Answer answer = Answer.getOrCreateAnswerForElement(this, elements.get(k), reportId);
                        if (answer instanceof AnswerSelect) {
                            ElementSelectFlatHidden elem = (ElementSelectFlatHidden) elements.get(k);
                            // Preselected values are ";"-separated indexes into advancedOptions.
                            // For example, "0;2;" checks options 0 and 2. Empty parts are skipped,
                            // and a non-numeric part is logged and skipped.
                            String[] preselectedValues = elem.preselectedValues.split(";");
                            for (int j = 0; j < preselectedValues.length; j++) {
                                if (MAStringUtils.isEmpty(preselectedValues[j])) {
                                    continue;
                                }
                                try {
                                    ((AnswerSelect) answer).setChecked(elem.advancedOptions.get(Integer.parseInt(preselectedValues[j])).label,
                                            true, false);
                                } catch (NumberFormatException ex) {
                                    MALogger.logException(ex);
                                }
                            }
                            answer.saveToDB();
                        }
                    }
                }
            }

            if (onState) {
                // Keys are 0-based step indexes. iterateProcess looks them up with currentStepNum
                // - 1.
                stepsToRecordAudio.put(i, primeAudioId);
            }
        }

        // Only a scenario with exactly one hidden audio marker records across the whole flow. With
        // two or more, recording follows stepsToRecordAudio step by step. The field is static, so it
        // is set for every scenario, not only for those that record the whole flow.
        recordAllTime = countOfAudioScenarioElements == 1;

        stepNext = (TextView) findViewById(R.id.step_next);
        stepBack = (TextView) findViewById(R.id.step_back);
        stepFinish = (TextView) findViewById(R.id.trouble_finish);

        stepProgress = (ProgressBar) findViewById(R.id.stepProgress);
        stepProgress.setMax(stepsCount);

        stepNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClick(v);
            }
        });

        stepBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPreviousClick(v);
            }
        });

        stepFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing from trouble is allowed when no trouble form exists or it is valid. It
                // then jumps to the finish marker.
                if (!(troubleFragment == null || troubleFragment.isTroubleValid())) {
                    Toast.makeText(TaskFlowActivity.this, getString(R.string.not_all_filled_warning), Toast.LENGTH_SHORT).show();
                } else {
                    mManager.jumpTo(scenario.getSteps().size() + 1, true);
                    scrollToTop = true;
                    iterateProcess();
                }
            }
        });

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onNextClick(View v) {
        // A running recording is stopped first. The forward move is then deferred to the
        // recorder_stopped broadcast, so the audio answer is reloaded before the step is
        // validated.
        if (ServiceManager.isAudioServiceRunning(this)) {
            goForwardOnAudioServiceStopped = true;
            ServiceManager.stopAudioService(this);
        } else {
            goForward();
        }
    }

    private void goForward() {
        System.out.println("TEST1 GO FORWARD PRESSED");
        // This guards against double taps while a transition runs. Every path must leave
        // processing false again, either directly or through process().
        if (processing) return;

        System.out.println("TEST1 GO FORWARD CONTINUES");

        processing = true;

        if (isTrouble) {
            if (troubleFragment != null && !troubleFragment.isTroubleValid()) {
                Toast.makeText(this, getString(R.string.not_all_filled_warning), Toast.LENGTH_SHORT).show();
                processing = false;
            } else {
                mManager.goForward(true);
                MALogger.vdf("TaskFlow for task " + taskId + ", going to step " + mManager.getCurrentStepNum());
                scrollToTop = true;
                iterateProcess();
            }

        } else if (step != null) {
            if (step.isValid(reportId)) {
                isTrouble = mManager.isTrouble();
                // The "after" jump is only honoured outside trouble mode. A positive value jumps,
                // 0 jumps to the finish marker, and a negative value falls through to a normal
                // forward move.
                if (!isTrouble && step != null && step instanceof StepQuestion) {
                    int newStep = ((StepQuestion) step).getJumpTo(this, reportId, "after");
                    if (newStep > 0) {
                        mManager.jumpTo(newStep, true);
                        MALogger.vdf("TaskFlow for task " + taskId + ", going to step " + mManager.getCurrentStepNum());
                        scrollToTop = true;
                        iterateProcess();
                        return;
                    } else if (newStep == 0) {
                        // finish
                        mManager.jumpTo(scenario.getSteps().size() + 1, true);
                        MALogger.vdf("TaskFlow for task " + taskId + ", going to step " + mManager.getCurrentStepNum());
                        scrollToTop = true;
                        iterateProcess();
                        return;
                    }
                }
                mManager.goForward(step.markInHistory());
                MALogger.vdf("TaskFlow for task " + taskId + ", going to step " + mManager.getCurrentStepNum());
                scrollToTop = true;
                iterateProcess();

            } else {
                mManager.setShowError(true);

                // The invalid step is redrawn so it can show its errors, and iterateProcess clears
                // processing. A reach-place step is not redrawn, so processing is cleared here
                // instead.
                boolean isRequest = true;
                if (step != null && step instanceof StepReachPlace) {
                    processing = false;
                    isRequest = false;
                }
                if (isRequest)
                    iterateProcess();

                // Confirming this "invalidNext" dialog puts the flow into trouble mode (see
                // doPositiveClick).
                DefaultDialoger.showResponseDialog(getSupportFragmentManager(), R.string.dialog_warning_title,
                        getString(step.getInvalidMessage()), step.getPositiveInvalidButton(), step.getNegativeInvalidButton(),
                        "invalidNext", this);
            }
        } else {
            System.out.println("TEST1 STEP IS NULL IN GO FORWARD");
            // With no step shown, the start and finish markers are left with a marked forward
            // move, and then the flow is re-run.
            if (mManager.getCurrentStepNum() == 0 || mManager.getCurrentStepNum() == scenario.getSteps().size() + 1) {
                System.out.println("TEST1 CURRENT STEP NUM IS 0 IN GO FORWARD");
                mManager.goForward(true);
            }
            iterateProcess();
        }
    }

    public void onPreviousClick(View v) {
        System.out.println("TEST1 PREVIOUS CLCIKED");
        if (processing) return;
        System.out.println("TEST1 PREVIOUS CONTINUED");
        processing = true;
        ServiceManager.stopAudioService(this);
        mManager.goBack();
        MALogger.vdf("TaskFlow for task " + taskId + ", going to step " + mManager.getCurrentStepNum());
        scrollToTop = true;
        goingback = true;
        iterateProcess();
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This makes the next process() pass skip the "before" jump (see the returning check in
        // process()).
        returning = true;
        // This is paired with the registration in onResume, so a receiver exists only while
        // resumed.
        unregisterReceiver(receiver);

        if (recordAllTime) {
            if (ServiceManager.isPrimeAudioServiceRunning(this) && !notStopAudioRecording) {
                ServiceManager.stopPrimeAudioService(this);
            }
        }

        if (exitFlag) {
            TaskFlowManager.setIsRunningTask(this, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        FORAppApplication.currentInnerActivity = this;

        if (FORAppApplication.getInstance() != null) {
            FORAppApplication.redrawConnectionLabel(false);
            FORAppApplication.getInstance().setConnectionInfo();
        }
        // notStopAudioRecording applies to one pause. It is reset on every resume.
        notStopAudioRecording = false;
        final SharedPreferences lastUserPrefs = getSharedPreferences("lastuserprefs", MODE_PRIVATE);
        long login = System.currentTimeMillis();

        lastUserPrefs.edit().putLong("lastlogin", login).commit();

        final IntentFilter intentFilter = new IntentFilter();
        final String[] actions = new String[]{
                "recorder_started",
                "recorder_time",
                "recorder_stopped"
        };
        int size = actions.length;
        for (int i = 0; i < size; i++) {
            intentFilter.addAction(actions[i]);
        }

        receiver = new AudioBroadcastReceiver();
        registerReceiver(receiver, intentFilter);
        if (recordAllTime) {
            if (!ServiceManager.isPrimeAudioServiceRunning(this)) {
                currentStepNum = mManager.getCurrentStepNum();
                // The prime recorder is started anywhere up to the last step, including the start
                // marker, but not on the finish screen.
                if (currentStepNum <= scenario.getSteps().size()
                        || currentStepNum <= 0)
                    ServiceManager.startPrimeAudioService(this);
            }
        }
        exitFlag = false;
        TaskFlowManager.setIsRunningTask(this, true);
        TaskFlowManager.setLastRunningTask(this, reportId, scenarioId, taskId);

        iterateProcess();
        MemoryManager.checkMemory(this);
    }

    public void finishScenario(boolean fromList) {
        // Prime audio is stopped whenever any recording was configured, whole-flow or per-step.
        if (recordAllTime || (!recordAllTime && stepsToRecordAudio.size() > 0)) {
            if (ServiceManager.isPrimeAudioServiceRunning(this)) {
                ServiceManager.stopPrimeAudioService(this);
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        final StepFinishFragment step = StepFinishFragment.newInstance(reportId);
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.step_content, step);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commitAllowingStateLoss();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.finish_caption));
        }
        stepProgress.setProgress(stepProgress.getMax());

        View content = findViewById(R.id.step_scroll);
        content.scrollTo(0, 0);
        scrollToTop = false;
        hideKeyboard();
    }

    /**
     * One pass of the step state machine. It returns 1 when it moved mManager to another step and
     * wants to be run again (a logic step, a skipped reach-place, a "before" jump). It returns 0
     * once a screen is shown and processing is cleared.
     */
    protected int process() {
        System.gc();
        currentStepNum = mManager.getCurrentStepNum();
        System.out.println("TEST1 CURRENT STEP NUM IN PROCESS = " + currentStepNum);
        System.out.println("TEST1 SCNEARIO STEPS SIZE = " + scenario.getSteps().size());

        isTrouble = mManager.isTrouble();
        // Step numbers are 1-based into scenario.getSteps(). The values 0 and size+1 act as the
        // start and finish markers, and -1 and size+2 are also treated as "no step". For example,
        // with 5 steps, 6 means finished and 3 shows getSteps().get(2).
        if (currentStepNum == 0 || currentStepNum == scenario.getSteps().size() + 1) {
            step = null;
        } else if (currentStepNum == -1 || currentStepNum == scenario.getSteps().size() + 2) {
            step = null;
        } else {
            step = scenario.getSteps().get(currentStepNum - 1);
        }
        supportInvalidateOptionsMenu();

        // In trouble mode any real step shows the trouble form instead of its own screen.
        if (isTrouble && step != null) {
            showTroubleFragment(null);
            processing = false;
            return 0;
        }
        stepBack.setVisibility(View.VISIBLE);
        stepFinish.setVisibility(View.GONE);
        // Reaching a marker or a number past the last step shows the finish screen and hides Next.
        if (step == null || currentStepNum > scenario.getSteps().size()) {
            // End of Scenario!
            finishScenario(false);
            stepNext.setVisibility(View.GONE);
            processing = false;
            return 0;
        } else {
            stepNext.setVisibility(View.VISIBLE);

            if (recordAllTime) {
                if (!ServiceManager.isPrimeAudioServiceRunning(this)) {
                    currentStepNum = mManager.getCurrentStepNum();
                    if (currentStepNum <= scenario.getSteps().size()
                            || currentStepNum <= 0)
                        ServiceManager.startPrimeAudioService(this);
                }
            }

            if (step.getType().equals("Scenario::Step::Question")) {
                ((StepQuestion) step).setElementListener(this);
            }

            // Skip the reach-place step when the task has no geo
            if (step.getType().equals("Scenario::Step::Reachplace")) {
                Task task = Task.loadById(TaskFlowActivity.this, taskId);
                // This passes false where the other forward moves pass step.markInHistory(), so
                // the skipped step is not marked.
                if (task == null || !task.isGeo()) {
                    mManager.goForward(false);
                    return 1;
                }
            }

            if (!mManager.canGoBack()) {
                findViewById(R.id.step_back).setVisibility(View.GONE);
            } else {
                findViewById(R.id.step_back).setVisibility(View.VISIBLE);
            }

            if (step.getType().equals("Scenario::Step::Logic")) {
                // Logic steps have no screen. Going back passes through them by stepping back
                // again, so the user never lands on one.
                if (goingback) {
                    mManager.goBack();
                    return 1;
                }
                // A non-zero result jumps without history marking, and 0 means finish. The newStep
                // == 0 branch is the only other case, so a logic step always returns 1.
                int newStep = ((StepLogic) step).jumpToStep(this, reportId);
                if (newStep != 0) {
                    mManager.jumpTo(newStep, false);
                    scrollToTop = true;
                    return 1;
                } else if (newStep == 0) {
                    // finish
                    mManager.jumpTo(scenario.getSteps().size() + 1, true);
                    scrollToTop = true;
                    return 1;
                }
            }

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("  " + getString(R.string.step_title) + " " + mManager.getCurrentStepNum());
            }

            stepProgress.setProgress(step.getPosition());

            stepProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_drawable_green));

            if (step.isRenderable()) {
                if (step.getType().equals("Scenario::Step::Reachplace")) {
                    Fragment step2 = ((StepReachPlace) step).getFragment(this, reportId, taskId);
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.step_content, step2);
                    ft.commitAllowingStateLoss();
                } else {
                    // After a pause (camera, gallery, barcode) or a back move, the "before" jump
                    // is skipped. The same step is shown again instead of being re-routed, and
                    // each flag is used up once.
                    if (!returning) {
                        if (!goingback) {
                            if (step instanceof StepQuestion) {
                                int newStep = ((StepQuestion) step).getJumpTo(this, reportId, "before");
                                if (newStep > 0) {
                                    mManager.jumpTo(newStep, false);
                                    scrollToTop = true;
                                    return 1;
                                } else if (newStep == 0) {
                                    // finish
                                    mManager.jumpTo(scenario.getSteps().size() + 1, false);
                                    scrollToTop = true;
                                    return 1;
                                }
                            }
                        } else {
                            goingback = false;
                        }
                    } else {
                        returning = false;
                    }
                    Fragment step2 = step.getFragment(this, reportId);
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.step_content, step2);
                    ft.commitAllowingStateLoss();
                }
            }
            processing = false;
            validate();
            if (scrollToTop) findViewById(R.id.step_scroll).scrollTo(0, 0);
            scrollToTop = false;
            hideKeyboard();
            return 0;
        }
    }

    public void iterateProcess() {

        // The reach-place check is taken before the loop, because process() replaces step. The
        // loop then runs process() until it returns 0, so chains of logic and skipped steps settle
        // in one call.
        boolean isPrevReachPlace = step != null ? step instanceof StepReachPlace : false;
        while (process() != 0) ;
        goingback = false;

        if (isPrevReachPlace && !(step instanceof StepReachPlace))
            resumeDefaultLocationUpdates();
        else if (step instanceof StepReachPlace) {
            startFrequentLocationUpdate();
        }

        if (!recordAllTime && stepsToRecordAudio.size() > 0) {
            currentStepNum = mManager.getCurrentStepNum();
            // Past the last step the per-step recording stops. Otherwise it starts or stops
            // depending on whether this step index is in stepsToRecordAudio.
            if (currentStepNum > scenario.getSteps().size()
                    && currentStepNum > 0) {
                if (ServiceManager.isPrimeAudioServiceRunning(this)) {
                    ServiceManager.stopPrimeAudioService(this);
                }
            } else {
                // At step number 0 this looks up key -1, which is never stored, so recording is
                // stopped.
                String id = stepsToRecordAudio.get(currentStepNum - 1);
                if (!MAStringUtils.isEmpty(id)) {
                    primeAudioId = id;
                    if (!ServiceManager.isPrimeAudioServiceRunning(this)) {
                        ServiceManager.startPrimeAudioService(this);
                    }
                } else {
                    if(ServiceManager.isPrimeAudioServiceRunning(this)){
                        ServiceManager.stopPrimeAudioService(this);
                    }
                }
            }
        }
    }

    private void showAllAnswers() {
        Fragment fragment = StepShowAnswers.newInstance(scenario, taskId, reportId);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.step_content, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commitAllowingStateLoss();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.finish_caption));
        }
        stepProgress.setProgress(stepProgress.getMax());

        View content = findViewById(R.id.step_scroll);
        content.scrollTo(0, 0);
        scrollToTop = false;
        hideKeyboard();
    }

    private void startFrequentLocationUpdate() {
        Intent locationIntent = new Intent(TaskFlowActivity.this, SingleLocationService.class);
        locationIntent.putExtra("status", "update_frequent");
        startService(locationIntent);
    }

    private void resumeDefaultLocationUpdates() {
        Intent locationIntent = new Intent(TaskFlowActivity.this, SingleLocationService.class);
        locationIntent.putExtra("status", "");
        startService(locationIntent);
    }

    public void showTroubleFragment(View v) {
        troubleFragment = new TroubleFragment();
        Bundle args = new Bundle();
        args.putString("step_id", step.getId());
        args.putLong("report_id", reportId);
        troubleFragment.setArguments(args);
        troubleFragment.setElementListener(this);

        stepProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_drawable_red));
        stepBack.setVisibility(View.GONE);
        stepFinish.setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.trouble_activity_title));
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.step_content, troubleFragment);
        // commit() can throw once state is saved. The exception is logged and the trouble form is
        // not shown.
        try {
            ft.commit();
        } catch (IllegalStateException ex) {
            MALogger.logException(ex);
        }
    }

    public void removeTimer() {
        stepNext.setVisibility(View.VISIBLE);
        try {
            if (handler != null) {
                handler.removeCallbacks(reachPlaceTimer);
                handler = null;
            }
        } catch (Exception ex) {
            MALogger.logException(ex);
        }
    }

    public void hideNextWithTimer() {
        // The timer is armed only once while handler is set. Next stays hidden for 120000 ms (2
        // minutes) and then advances on its own. removeTimer cancels it.
        if (handler == null) {
            handler = new Handler(getMainLooper());
            handler.postDelayed(reachPlaceTimer, 120000); //2 mins
            stepNext.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed. It steps back when possible, and otherwise asks before
            // leaving.
            if (!mManager.canGoBack()) {
                showFinishDialog();
            } else {
                mManager.goBack();
                scrollToTop = true;
                iterateProcess();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onChange() {
        validate();
    }

    private void showFinishDialog() {
        DefaultDialoger.showResponseDialog(getSupportFragmentManager(), R.string.dialog_warning_title,
                getString(R.string.exit_warning), R.string.ok_btn, R.string.cancel_btn, "leave", this);
    }

    @Override
    public void performTask(int task, Object object, Element elem) {
        switch (task) {
            // Task codes come from elements. 1 opens the gallery, 2 the barcode scanner, and 10
            // the camera; the rest are marked below.
            case 1:
                // pick photos from the gallery
                startActivityForResult(new Intent(this, CustomGalleryActivity.class), GALLERY_REQUEST);
                this.element = elem;
                break;
            case 2:
                // scan a barcode
                startActivityForResult((Intent) object, BARCODE_REQUEST);
                this.element = elem;
                break;
            case 3:
                // answer changed
                iterateProcess();
                break;
            case 4:
                hideKeyboard();
                break;
            case 5:
                // start audio recording
                this.elementAudio = (ElementAudio) elem;
                // Only one recorder runs at a time: both services are stopped before the element
                // recorder starts.
                if (ServiceManager.isPrimeAudioServiceRunning(this)) {
                    ServiceManager.stopPrimeAudioService(this);
                }
                if (ServiceManager.isAudioServiceRunning(this)) {
                    ServiceManager.stopAudioService(this);
                }
                final Intent intent = new Intent(this, RecordAudioService.class);
                intent.putExtra("element_id", elem.getId());
                intent.putExtra("report_id", reportId);
                startService(intent);
                break;
            case 6:
                // stop audio recording
                ServiceManager.stopAudioService(this);
                break;
            case 7:
                onNextClick(null);
                break;
            case 8:
                // Cases 8 and 9 let an element block and unblock step transitions through the same
                // flag as goForward.
                processing = true;
                break;
            case 9:
                processing = false;
                break;
            case 10:
                // take a photo
                Intent takePictureIntent = (Intent) object;

                int requestCode = CUSTOM_PHOTO_REQUEST;

                if (MediaStore.ACTION_IMAGE_CAPTURE.equals(takePictureIntent.getAction())) {
                    // An empty MediaStore row gives the camera a target. The Uri is kept in
                    // mPhotoUri and in saved state so the result can be found after recreation.
                    mPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                    requestCode = PHOTO_REQUEST;
                }

                // element is the target of the photo answer and of getOutputMediaFile when the
                // result arrives.
                this.element = elem;
                startActivityForResult(takePictureIntent, requestCode);
                break;
            default:
                break;
        }
    }

    public void drawConnectionLabel(boolean flag) {
        if (flag)
            noConnectionLabel.setVisibility(View.VISIBLE);
        else
            noConnectionLabel.setVisibility(View.GONE);
    }

    private void changeIcon() {
        if (mManager == null || !mManager.isTrouble()) {
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.exit));
            getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.exit));
        } else {
            // The "close" label is drawn into a bitmap once and reused as the home and logo icon
            // in trouble mode.
            if (iconBitmap == null) {
                View textView = getLayoutInflater().inflate(R.layout.icon_text, null);
                ((TextView) textView).setText(getString(R.string.close));
                textView.measure(View.MeasureSpec.UNSPECIFIED,
                        View.MeasureSpec.UNSPECIFIED);

                textView.layout(0, 0,
                        textView.getMeasuredWidth(),
                        textView.getMeasuredHeight());

                Bitmap bmp = Bitmap.createBitmap(textView.getMeasuredWidth(), textView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                textView.draw(canvas);
                iconBitmap = new BitmapDrawable(getResources(), bmp);
            }

            getSupportActionBar().setLogo(iconBitmap);
            getSupportActionBar().setHomeAsUpIndicator(iconBitmap);
        }
    }
}
