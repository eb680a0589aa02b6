/*
 * Full-screen camera screen that reads barcodes with ZBar and returns the code to its caller.
 * onResume opens and configures the camera and installs the preview view, then launchScan attaches
 * the frame callback after two seconds and starts a repeating autofocus loop. Each frame is
 * scanned, and checkBarcode accepts a code only after it has been read in a row several times. On
 * acceptance it stops the preview, flashes the red bars, and one second later finishes with result
 * 3 and the code in the "code" extra. onPause releases the camera, which also stops the autofocus
 * loop via the previewing flag.
 */
package ru.cyvino.barcode;

import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import ru.cyvino.R;
import ru.cyvino.activity.BaseMAActivity;
import ru.cyvino.utils.MALogger;
import ru.cyvino.widget.BarcodeView;

public class BarcodeActivity extends BaseMAActivity {

    static {
        // Runs once when the class is initialized, before any instance or scanner exists.
        System.loadLibrary("iconv");
    }

    protected Camera mCamera;
    protected BarcodeView mPreview;
    protected ImageScanner scanner;

    protected Handler autoFocusHandler;
    protected Handler launchHandler;

    /**
     * Last decoded text and how many further consecutive frames repeated it; both are reset on
     * acceptance.
     */
    protected String mLastCode;
    protected int mSameCodeCount = 0;
    protected static final int SUCCESSFUL_CODE_COUNT = 4;

    protected boolean barcodeScanned = false;
    /**
     * Starts true; cleared when the camera is released or a code is accepted, and read by
     * doAutoFocus to stop refocusing.
     */
    protected boolean previewing = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.barcode_activity);

        // Hide the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Instance barcode scanner
        scanner = new ImageScanner();
        // Setting 0 applies the option to all symbol types; a density of 3 scans every third pixel
        // row and column.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        autoFocusHandler = new Handler();
        launchHandler = new Handler();
    }

    protected void updateBarcode(final String code) {
        animateBarcode();
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent().putExtra("code", code);
                        // 3 is the result code the caller receives together with the "code" extra.
                        setResult(3, data);
                        finish();
                    }
                }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();

        getSupportLoaderManager().destroyLoader(0);
    }

    private void releaseCamera() {
        if (mCamera != null) {

            previewing = false;

            if (mPreview != null) mPreview.getHolder().removeCallback(mPreview);
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    protected Camera getCameraInstance() {
        Camera c = null;
        try {
            // If open throws, c stays null and the caller bails out; if a later step throws, the
            // camera is returned with only part of its setup applied.
            c = Camera.open();
            c.setDisplayOrientation(90);

            Parameters params = c.getParameters();
            List<String> modes = params.getSupportedFocusModes();
            // FOCUS_MODE_AUTO is taken when seen, but MACRO overrides it and ends the loop, so
            // macro wins whenever supported. Modes other than macro, auto included, are logged.
            for (String mode : modes) {
                if (mode.equals(Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(mode);
                }
                if (mode.equals(Parameters.FOCUS_MODE_MACRO)) {
                    params.setFocusMode(mode);
                    break;
                } else {
                    MALogger.vdf("Camera supported focus mode: " + mode);
                }
            }
            c.setParameters(params);
        } catch (Exception e) {
            MALogger.ef("Camera error: " + e.getMessage());
            MALogger.logException(e);
        }
        return c;
    }

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {

        public void onPreviewFrame(byte[] data, Camera camera) {


            Parameters parameters = camera.getParameters();

            Size size = parameters.getPreviewSize();
            // Y800 is 8-bit grayscale; with the default NV21 preview format the first width*height
            // bytes of data are the luminance plane, which is what the scanner reads.
            Image barcode = new Image(size.width, size.height, "Y800");

            barcode.setCrop(0, 0, size.width, size.height);

            StringBuilder info = new StringBuilder();
            for (int i = 0; i < barcode.getCrop().length; i++) {
                info.append(barcode.getCrop()[i]);
                info.append(", ");
            }

            MALogger.d("CROP: " + info.toString());
            barcode.setData(data);

            int result = scanner.scanImage(barcode);

            MALogger.d("Result: " + result);

            // scanImage returns 0 when nothing was decoded; otherwise every symbol found in the
            // frame goes through checkBarcode.
            if (result != 0) {
                SymbolSet syms = scanner.getResults();
                for (Symbol sym : syms) {
                    String code = sym.getData();
                    MALogger.i("BARCODE: " + code);
                    checkBarcode(code);
                }
            }
        }
    };

    /**
     * Requires the same text to be seen repeatedly: the first read sets the count to 0, and each
     * repeat adds one. Example: five consecutive reads of the same text give counts 0,1,2,3,4, and
     * the fifth reaches SUCCESSFUL_CODE_COUNT. Two different symbols in one frame reset each
     * other.
     */
    private void checkBarcode(String code) {

        // A different code replaces mLastCode and clears the count.
        if (code.equals(mLastCode)) {
            // increase scan count
            mSameCodeCount++;
        } else {
            mSameCodeCount = 0;
            if (mLastCode != null) {
                MALogger.i("BARCODE: last and current doesn't match: " + mLastCode + " " + code);
            }
        }

        mLastCode = code;

        if (mSameCodeCount >= SUCCESSFUL_CODE_COUNT) {
            mSameCodeCount = 0;
            mLastCode = null;
            MALogger.i("BARCODE: updating barcode " + code);

            // Clearing previewing also lets the pending doAutoFocus run exit without rescheduling.
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();

            updateBarcode(code);
        }
    }

    //LAUNCHES AUTOFOCUS
    protected void launchScan() {
        // Frames are not scanned for the first two seconds, because previewCb is attached only
        // when launch runs. The first autofocus comes one second in.
        launchHandler.postDelayed(launch, 2000);
        if (!previewing) {
            mCamera.startPreview(); //Renew preview
            previewing = true;
        }
        String focusMode = mCamera.getParameters().getFocusMode();

        if(focusMode!=null) {
            MALogger.d(focusMode);
        }

        autoFocusHandler.postDelayed(doAutoFocus, 1000); //Focus afterwards with delay
    }

    /**
     * Attaches previewCb to whatever camera is current when the delay ends; if the camera has been
     * released by then, it only logs.
     */
    private Runnable launch = new Runnable() {
        @Override
        public void run() {
            if (mCamera != null) {
                mCamera.setPreviewCallback(previewCb);
            } else {
                Log.d("BARCODE", "Failed to launch preview");
            }
        }
    };

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            // Reschedules itself every five seconds while previewing. The check also ends the loop
            // after releaseCamera or an accepted code.
            if (previewing && mCamera != null) {
                //Automatic refocus with callback when focused
                mCamera.autoFocus(autoFocusCB);
                autoFocusHandler.postDelayed(doAutoFocus, 5000); //Repeat autofocusing every 5 seconds
                MALogger.d("Autofocus forced.");
            }
        }
    };

    private AutoFocusCallback autoFocusCB = new AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            MALogger.d("Autofocused!");
            // Each completed focus drops the pending five-second retry and schedules the next
            // attempt two seconds later instead, so focusing repeats more often once the camera
            // responds.
            autoFocusHandler.removeCallbacks(doAutoFocus); //Remove current autofocus callbacks
            autoFocusHandler.postDelayed(doAutoFocus, 2000); //Repeat focusing 2sec later
        }
    };

    /**
     * Turns both flash bars red and plays the barcode_scanned animation on each. The shared
     * listener resets both bars to translucent gray when either animation ends, so the reset runs
     * twice.
     */
    protected void animateBarcode() {

        final Animation animationRed = AnimationUtils.loadAnimation(this,
                R.anim.barcode_scanned);

        final Animation animationRed2 = AnimationUtils.loadAnimation(this,
                R.anim.barcode_scanned);

        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.flash_bottom).setBackgroundColor(
                        getResources().getColor(
                                R.color.gray_light_transparent_color));

                findViewById(R.id.flash_top).setBackgroundColor(
                        getResources().getColor(
                                R.color.gray_light_transparent_color));

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        animationRed.setAnimationListener(listener);
        animationRed2.setAnimationListener(listener);

        findViewById(R.id.flash_bottom).setBackgroundColor(
                getResources().getColor(R.color.red_main_color));

        findViewById(R.id.flash_bottom).startAnimation(animationRed2);

        findViewById(R.id.flash_top).setBackgroundColor(
                getResources().getColor(R.color.red_main_color));

        findViewById(R.id.flash_top).startAnimation(animationRed);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mCamera = getCameraInstance();
        // Without a camera the method returns before the preview or launchScan is set up, leaving
        // an empty screen.
        if (mCamera == null) {
            MALogger.ef("Cannot get camera instance");
            return;
        }

        try {
            FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
            mPreview = new BarcodeView(this, mCamera, preview, previewCb);
            // Clears any preview left from an earlier resume before adding the new one bound to
            // the freshly opened camera.
            preview.removeAllViews();
            preview.addView(mPreview);
        } catch (Exception e) {
            MALogger.ef("Error while creating preview: " + e.getMessage());
            finish();
            return;
        }

        launchScan();
        // Raises the close button within its parent's drawing order so the newly added preview
        // does not cover it.
        findViewById(R.id.close_btn).bringToFront();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // Take no action for menu button.
            case KeyEvent.KEYCODE_MENU:
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled, by closing the screen; any other item returns false so
        // it is left unhandled here.
        switch (item.getItemId()) {
            default:
                return false;
            case android.R.id.home:
                finish();
                return true;
        }
    }

    /**
     * Takes a View so it can serve as a layout onClick handler; it closes the screen without
     * setting a result.
     */
    public void goBack(View view) {
        finish();
    }
}
