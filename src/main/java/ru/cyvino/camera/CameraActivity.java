/*
 * Shows a live camera preview, takes photos, and saves each one as a scaled and rotated JPEG. A
 * photo goes either to an element's photo file when reportId is non-zero, or to a timestamped file
 * in a "tickets" backup folder. A capture runs from the capture button through autoFocus and
 * takePicture to mPicture, then to a BackgroundPictureSaver, whose onPostExecute records the URI,
 * restarts the preview and re-enables capture. The captureEnabled flag gates the capture, album
 * and OK buttons, and the orientation flags written by the orientation listener are copied by each
 * saver. onResume opens the camera and starts GPS updates, and onPause releases both.
 */
package ru.cyvino.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.database.model.Report;
import ru.cyvino.database.model.element.Element;
import ru.cyvino.database.model.element.ElementPhoto;
import ru.cyvino.utils.BackupUtility;
import ru.cyvino.utils.CacheManager;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.MediaFileNamingUtils;

/* Activity class for making photos */
public class CameraActivity extends PhotoActivity {
  /**
   * Wraps the preview for the current mCamera; rebuilt in onResume and switchCamera, so it always
   * belongs to the camera opened last.
   */
  private CameraPreview    mPreview;
  /**
   * Set to null by releaseCamera, which is why the delayed preview restart checks it before
   * calling startPreview.
   */
  private Camera           mCamera;
  private ImageButton      captureButton;
  private View             lightView;
  private Animation        anim;
  private ImageButton      flashButton;
  private OrientationEventListener orientationEventListener;
  private Camera.Parameters params;
  /**
   * Both orientation flags are written by orientationEventListener; isOnRight can only be true
   * while isPortrait is false.
   */
  private boolean          isPortrait = true;
  private boolean isOnRight = false;
  private TextView         buttonOkText;

  /**
   * Bounding box for saved photos: the decoded picture is scaled by one factor so it fits inside
   * 1024x768 before rotation.
   */
  private static final int PHOTO_WIDTH = 1024;
  private static final int PHOTO_HEIGHT = 768;
    /**
     * Toggled by the switch button, and reset to false by getCameraInstance when the front camera
     * cannot be opened.
     */
    private boolean usingFrontCamera;
    private ImageView switchCameraButton;
    /**
     * Index returned by getFrontCameraId, or -1 when the device has no front-facing camera.
     */
    private int frontCameraId;

    /**
     * Picks a picture size in three passes and returns null for a null or empty list. Camera sizes
     * are landscape, so width/height is compared with the screen's height/width. Example: a
     * 1080x1920 screen gives h = 1.778, and a 1920x1080 size has aspect 1.778 with height 1080 >=
     * 1080, so it wins with diff 0.
     */
    private Size getOptimalSize(List<Camera.Size> availPhotoSizes) {
      DisplayMetrics displayMetrics = this.getApplicationContext().getResources().getDisplayMetrics() ;
      int width = displayMetrics.widthPixels;
      int height = displayMetrics.heightPixels; 
      double h = ((double) height) / ((double) width);     // desired aspect ratio
      double aspectThreshold = 0.1;
      double minDiff = Double.MAX_VALUE;

      Size resultSize = null;
      if (availPhotoSizes == null) return null;

      for (Size size : availPhotoSizes) {
          MALogger.d("availablePictureSize: " + size.width + " " + size.height);
          double sizeAspect = ((double) size.width) / ((double) size.height);
          if (Math.abs(sizeAspect - h) <= aspectThreshold) {
              // Within the aspect tolerance, keeps the size whose height is closest to the screen
              // width without falling below it.
              if (Math.abs(size.height - width) < minDiff && size.height >= width) {
                  minDiff = Math.abs(size.height - width);
                  resultSize = size;
              }
          }
      }

      // No size matched the aspect ratio, so the same height rule is applied with the aspect test
      // dropped.
      if (resultSize == null) {
          minDiff = Double.MAX_VALUE;
          for (Size size : availPhotoSizes) {
              if (Math.abs(size.height - width) < minDiff && size.height >= width) {
                  minDiff = Math.abs(size.height - width);
                  resultSize = size;
              }
          }
      }

      // Every height is below the screen width, so the largest height is taken.
      if (resultSize == null) {
          int maxHeight = 0;
          for (Size size : availPhotoSizes) {
              if (size.height > maxHeight) {
                  maxHeight = size.height;
                  resultSize = size;
              }
          }
      }

      return resultSize;
    }
  
  /**
   * Decodes the camera JPEG off the UI thread, scales and rotates it, re-encodes it to the target
   * file and caches the result bitmap under the file path. It returns the file, or null on any
   * failure.
   */
  private class BackgroundPictureSaver extends AsyncTask<byte[], Void, File> {
    private File location;
    private final boolean onRight = isOnRight;
    private final boolean portrait = isPortrait;
    private final boolean frontCamera = usingFrontCamera;

    public BackgroundPictureSaver(File loc) {
      this.location = loc;
    }

    @Override
    protected File doInBackground(byte[]... data) {
      byte[] cameraData = data[0];
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(location);
        Options options = new Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        Bitmap toBeDecoded = BitmapFactory.decodeByteArray(cameraData, 0, cameraData.length, options);
        // Bytes that do not decode yield null, which sends onPostExecute down its error branch.
        if (toBeDecoded == null) {
          return null;
        }
        Matrix matrix = new Matrix();
        int w = toBeDecoded.getWidth(), h = toBeDecoded.getHeight();
        // Example: a 4000x3000 picture gives wScale = hScale = 0.256, so 1024x768. A 3000x4000
        // picture gives wScale 0.341 and hScale 0.192; the smaller one, 0.192, produces 576x768.
        float wScale = (float)PHOTO_WIDTH / (float)w;
        float hScale = (float)PHOTO_HEIGHT / (float)h;
        float factor = Math.min(hScale, wScale);

        // The scale is set first and the rotation appended after it, so a portrait 4000x3000 frame
        // ends up 768x1024.
        matrix.preScale(factor, factor);

        // isOnRight is checked before the front camera, so a photo taken in that landscape hold is
        // turned 180 degrees on either camera. The flags are copied when this task is created,
        // right after the picture is taken.
        if (onRight) {
          matrix.postRotate(180.0f);
        } else if (frontCamera) {
            matrix.postRotate(270.0f);
        } else {
          matrix.postRotate(portrait ? 90.0f : 0.0f);
        }
        Bitmap b = Bitmap.createBitmap(toBeDecoded, 0, 0, w, h, matrix, true);

        // JPEG quality comes from the user's setting, not from the quality of 100 that was
        // requested from the camera.
        int compressValue = User.getInstance().getCompressValue(CameraActivity.this);
        b.compress(Bitmap.CompressFormat.JPEG, compressValue, fos);
        fos.flush();
        fos.close();
        // The full-size decoded bitmap is released once it has been drawn into b; b stays in
        // CacheManager under the file path.
        toBeDecoded.recycle();
        CacheManager.getInstance().put(location.getPath(), b);
      } catch (FileNotFoundException e) {
        MALogger.ef("Photo. File not found: " + e.getMessage());
        return null;
      } catch (IOException e) {
        MALogger.ef("Photo. Error accessing file: " + e.getMessage());
        return null;
      } catch (OutOfMemoryError e) {
        MALogger.ef("Photo. Outofmemory");
        MALogger.logException(e);
        return null;
      } finally {
        // Closes the stream when an exception skipped the close above; on success this is a second
        // close of an already closed FileOutputStream, which has no effect.
        if (fos != null) {
          try {
            fos.close();
          } catch (IOException e) {
            MALogger.ef("Photo. Error closing file: " + e.getMessage());
          }
        }
      }
      return location;
    }

    @Override
    public void onPostExecute(File k) {
      if (k != null) {
        String uri = Uri.fromFile(k).toString();
          if (reportId != 0) {
            answerPhoto.addUri(uri);
          } else {
            commentPaths.add(Uri.fromFile(k).toString());
          }

          syncButtonAlbumState();

        // The 800 ms wait keeps the flash overlay, whose fade lasts 250 ms, in place before the
        // preview restarts.
        long delay = 0;
        if (!TextUtils.isEmpty(uri)) {
          delay = 800;
        };

        // The Handler is created on the UI thread here, so the runnable touches views and the
        // camera on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            lightView.setVisibility(View.GONE);
            lightView.clearAnimation();
            MALogger.vdf("Restarting preview.");
            // the camera may have been released in the meantime
            if (mCamera != null) {
              try {
                mCamera.startPreview();
              } catch (RuntimeException e) {
                // If the preview cannot restart, the activity ends with RESULT_OK and no "paths"
                // extra.
                setResult(RESULT_OK);
                finish();
              }
            }
            // Capture is enabled again only after the photo is saved. When saving fails, the else
            // branch below restarts the preview and enables capture.
            setCaptureEnabled(true);
            mPreview.setCameraEnabled(true);
            syncButtonOkState();
          }
        }, delay);
      } else {
        // Failure path: the overlay is hidden at once; capture is re-enabled only when the camera
        // is still held.
        Toast.makeText(CameraActivity.this, "Error while making photo", Toast.LENGTH_SHORT).show();
        lightView.setVisibility(View.GONE);
        lightView.clearAnimation();
        if (mCamera != null) {
          try {
            mCamera.startPreview();
          } catch (RuntimeException e) {
            MALogger.logException(e);
          }
          setCaptureEnabled(true);
          mPreview.setCameraEnabled(true);
        }
      }
    }
  }

  private TextView albumText;
  private ImageView albumButton;
  private LinearLayout okButton;
  private TextView gpsStatusTextView;
  private LocationManager locationManager;
  private LocationListener locationListener;

  /**
   * Read by the capture and album clicks and by setReadyOnClickListener; false while a photo is
   * being taken or saved and while the camera is released.
   */
  private boolean captureEnabled = false;
  /**
   * Photo URIs collected when reportId is zero; passed to and from PhotoPreviewActivity and
   * returned to the caller as JSON under "paths".
   */
  private ArrayList<String> commentPaths = new ArrayList<>();

  /**
   * Builds the views, the listeners and the fade animation only; the camera and GPS are started in
   * onResume.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.camera);
      buttonOkText = (TextView) findViewById(R.id.button_ok_text);

    MALogger.df("Started Camera Activity");

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    if (getSupportActionBar() != null) {
        getSupportActionBar().hide();
    }

    anim = new AlphaAnimation(1.0f, 0.0f);  // Change alpha from fully visible to invisible
    anim.setDuration(250);                  // duration - a quarter of a second
    anim.setRepeatCount(0);                 // no repeat
    anim.setFillEnabled(true);
    anim.setFillAfter(true);

    lightView = (View) findViewById(R.id.lightView);
    lightView.setVisibility(View.GONE);

    captureButton = (ImageButton) findViewById(R.id.button_capture);

    gpsStatusTextView = (TextView)findViewById(R.id.gps_status);
    
    this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    
    // Only location fixes are handled, showing their accuracy in metres; the status and provider
    // callbacks do nothing.
    locationListener = new LocationListener() {
      public void onLocationChanged(Location location) {
        float accuracy = location.getAccuracy();
        String text = "GPS: Активен, Точность: " + accuracy + " м.";
        gpsStatusTextView.setText(text);
      }

      public void onStatusChanged(String provider, int status, Bundle extras) {}

      public void onProviderEnabled(String provider) {}

      public void onProviderDisabled(String provider) {}
    };

    // Starts a capture: autofocus, then takePicture with mPicture as the JPEG callback.
    captureButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!captureEnabled) return;

          MALogger.df("Capture Photo Button Clicked");

          // Capture is disabled before focusing, so further taps are ignored until the save
          // finishes or one of the catch blocks re-enables it.
          setCaptureEnabled(false);
          mPreview.setCameraEnabled(false);
          mute(true);
            try {
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        try {
                            // takePicture is called whether or not focusing succeeded; the
                            // raw-data callback is null.
                            mCamera.takePicture(new Camera.ShutterCallback() {
                              @Override
                              public void onShutter() {
                                mute(false);
                              }
                            }, null, mPicture);
                        } catch (RuntimeException e) {
                            MALogger.logException(e);
                            mute(false);
                            setCaptureEnabled(true);
                            mPreview.setCameraEnabled(true);
                        }
                    }
                });
            } catch (RuntimeException e) {
                MALogger.logException(e);
                mute(false);
                setCaptureEnabled(true);
                mPreview.setCameraEnabled(true);
            }
        }
    });

    flashButton = (ImageButton) findViewById(R.id.flash_mode);

    switchCameraButton = (ImageView) findViewById(R.id.switch_camera);
    // The switch button appears only when the front camera index is neither 0 nor -1, so a front
    // camera at index 0 gets no switch button.
    int front = getFrontCameraId();
    frontCameraId = front;
    if (front != 0 && front != -1) {
      switchCameraButton.setVisibility(View.VISIBLE);
      switchCameraButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              // Flips the flag first, because switchCamera reopens whichever camera
              // usingFrontCamera selects.
              if (usingFrontCamera) {
                usingFrontCamera = false;
                switchCamera();
              } else {
                usingFrontCamera = true;
                switchCamera();
              }
          }
      });
    }

    // Switches state with hysteresis. From portrait it turns landscape only inside 60–120
    // (isOnRight true, e.g. 90) or 240–300 (e.g. 270). It returns to portrait only within 30
    // degrees of 0/360 or 180, so readings like 45 keep the current state. The unknown value -1
    // counts as portrait.
    orientationEventListener = new OrientationEventListener(this) {
      @Override
      public void onOrientationChanged(int orientation) {
        if (!isPortrait && (orientation < 30 || orientation > 330
              || (orientation > 150 && orientation < 210))) {
          MALogger.d("ORIENTATION CHANGED TO PORTRAIT");
          isPortrait = true;
          isOnRight = false;
        } else if (isPortrait && ((orientation > 60 && orientation < 120)
              || (orientation > 240 && orientation < 300))) {
          MALogger.d("ORIENTATION CHANGED TO LANDSCAPE");
          isOnRight = false;
          if (orientation > 60 && orientation < 120) {
            isOnRight = true;
          }
          isPortrait = false;
        }
      }
    };

    okButton = (LinearLayout) findViewById(R.id.button_ok);
    setReadyOnClickListener();

    albumText = (TextView) findViewById(R.id.launch_album);
    albumButton = (ImageView) findViewById(R.id.launch_album_button);
    // Report mode opens PhotoPreviewActivity at the last photo; comment mode passes the paths as
    // JSON and waits for the edited list under request code 455.
    albumButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!captureEnabled) return;

          Intent intent = new Intent(CameraActivity.this, PhotoPreviewActivity.class);
          if (reportId != 0) {
            intent.putExtra("report_id", reportId);
            intent.putExtra("element_id", elementId);
            intent.putExtra("elementName", getElementName());
            intent.putExtra("className", ElementPhoto.class.toString());
            intent.putExtra("current_item", answerPhoto.getUris().size()-1);
            startActivity(intent);
          } else {
            intent.putExtra("paths", MAStringUtils.arrayToJson(commentPaths));
            intent.putExtra("type", "comment_creation");
            startActivityForResult(intent, 455);
          }
        }
    });
  }

  /**
   * Replaces commentPaths with the list edited in PhotoPreviewActivity and refreshes the album
   * badge.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 455 && resultCode == RESULT_OK) {
      try {
        String paths = data.getStringExtra("paths");
        // An empty string means every photo was removed.
        commentPaths = paths.isEmpty() ? new ArrayList<String>() : MAStringUtils.jsonToArray(new JSONArray(paths));
        syncButtonAlbumState();
      } catch (JSONException e) {
        MALogger.logException(e);
      }
    }
  }

  /**
   * Swaps the OK listener and its text colour to follow captureEnabled, so OK does nothing while a
   * capture is in progress or the camera is released.
   */
  private void setReadyOnClickListener() {
    if (captureEnabled) {
      buttonOkText.setTextColor(getResources().getColor(R.color.white));
      okButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // With photos, the paths are returned as a JSON extra; with none, RESULT_OK carries no
            // data.
            if (commentPaths.size() > 0) {
              Intent returnIntent = new Intent();
              returnIntent.putExtra("paths", MAStringUtils.arrayToJson(commentPaths));
              CameraActivity.this.setResult(RESULT_OK, returnIntent);
            } else {
              CameraActivity.this.setResult(RESULT_OK);
            }
            CameraActivity.this.finish();
          }
      });
    } else {
      buttonOkText.setTextColor(getResources().getColor(R.color.gray));
      okButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {}
      });
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)  {
    // return true in case KEYCODE_MENU is pressed to show there is no menu
    // and call super method otherwise
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back sets the same result as OK, and super.onKeyDown then does the default back handling.
      if (commentPaths.size() > 0) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("paths", MAStringUtils.arrayToJson(commentPaths));
        CameraActivity.this.setResult(RESULT_OK, returnIntent);
      } else {
        CameraActivity.this.setResult(RESULT_OK);
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Starts orientation tracking and GPS updates (every 1000 ms or 1 m), opens the camera and
   * attaches a fresh preview. A SecurityException from GPS is only logged, so the camera still
   * opens.
   */
  @Override
  protected void onResume() {
    super.onResume();
    orientationEventListener.enable();

    // onPause removes the updates, so they are requested on every resume, the first included.
    if (this.locationManager != null) {
      try {
        this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
            1000,
            1,
            locationListener);
      } catch (SecurityException e) {
        MALogger.ef("GPS permission not granted: " + e.getMessage());
      }
    }

    // getCameraInstance can return an opened camera whose configuration failed; capture then stays
    // disabled.
    mCamera = getCameraInstance();
    if (mCamera == null) {
      MALogger.ef("Cannot get camera instance");
      return;
    }

    try {
      FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
      mPreview = new CameraPreview(this, mCamera, preview, null);
      mPreview.setCameraEnabled(true);
      preview.removeAllViews();
      preview.addView(mPreview);

      MALogger.df("Created Camera Preview Succesfully");
    } catch (Exception e) {
      MALogger.ef("Error while creating preview: " + e.getMessage());
      // A preview that cannot be built ends the activity without setting a result.
      finish();
      return;
    }

    syncButtonOkState();
    syncButtonAlbumState();
  }

  /**
   * Releases the camera first, then stops orientation tracking and GPS updates.
   */
  @Override
  protected void onPause() {
    releaseCamera();
    orientationEventListener.disable();
    super.onPause();
    if (this.locationManager != null) {
      this.locationManager.removeUpdates(locationListener);
    }
  }

  private void setCaptureEnabled(boolean enabled) {
    this.captureEnabled = enabled;

    setReadyOnClickListener();
  }

  /**
   * Disables capture and detaches the preview's holder callback before stopping and releasing the
   * camera. Setting mCamera to null makes later restarts skip the camera.
   */
  private void releaseCamera() {
    if (mCamera != null) {
      setCaptureEnabled(false);
      if (mPreview != null) mPreview.getHolder().removeCallback(mPreview);
      mCamera.stopPreview();
      mCamera.setPreviewCallback(null);
      mCamera.release();
      mCamera = null;
    }
  }

  private void mute(boolean enable) {
  }

  /**
   * Report mode needs the report, a non-empty elementId and the element; if any is missing it
   * returns null. Comment mode names the file after the current time in milliseconds inside
   * "tickets" under the backup directory.
   */
  private File getOutputMediaFile() {
    if (reportId != 0) {
      Report report = Report.loadById(this, reportId);
      if (report == null || MAStringUtils.isEmpty(elementId)) {
        return null;
      }
      Element element = Element.loadById(this, elementId);
      if (element == null) {
        return null;
      }

      return MediaFileNamingUtils.getFileForPhoto(this, element, report.getTaskId());
    } else {
      File dir = BackupUtility.getBackupDirectory(this);
      File mediaStorageDir = new File(dir, "tickets");
      mediaStorageDir.mkdirs();
      return new File(mediaStorageDir, System.currentTimeMillis() + ".jpg");
    }
  }

  /**
   * Receives the JPEG bytes. It picks the output file, shows the flash overlay and hands the bytes
   * to a new BackgroundPictureSaver.
   */
  private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
      MALogger.df("Picture Taken");
      File pictureFile = getOutputMediaFile();
      // When this returns early, the preview is restarted and capture is enabled again here.
      if (pictureFile == null) {
        MALogger.ef("Error creating media file, check storage permissions");
        try {
          camera.startPreview();
        } catch (RuntimeException e) {
          MALogger.logException(e);
        }
        setCaptureEnabled(true);
        mPreview.setCameraEnabled(true);
        return;
      }

      // setFillAfter keeps the overlay faded out until the saver's callback hides it.
      lightView.setVisibility(View.VISIBLE);
      lightView.startAnimation(anim);
      (new BackgroundPictureSaver(pictureFile)).execute(data);

    }
  };

  /**
   * Uses the Camera.Parameters strings "off" and "on". It is reapplied in getCameraInstance, so
   * the choice survives a camera reopen or switch.
   */
  private String flashMode = "off";
  /**
   * Toggles flashMode, applies it to the open camera and updates the icon of the clicked view. On
   * an exception flashMode stays toggled and the failure is only logged.
   */
  public void onFlashModeChange(View view) {
    try {
    int icon;
    if (flashMode.equals("off")) {
      icon = R.drawable.flash_on;
      flashMode = "on";
    } else {
      icon = R.drawable.flash_off;
      flashMode = "off";
    }
    if (mCamera != null) {
      Parameters params = mCamera.getParameters();
      params.setFlashMode(flashMode);
      mCamera.setParameters(params);
    }
    ImageButton b = (ImageButton) view;
    b.setImageResource(icon);

    } catch(Exception e) {
        MALogger.ef("Trying to set flash to " + flashMode);
    }
  }

  private void instantiatePreview() {
    FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
    preview.removeAllViews();
    preview.addView(mPreview);
  }

  /**
   * Always enables the OK view; whether a click acts depends on the listener set by
   * setReadyOnClickListener.
   */
  private void syncButtonOkState() {
    okButton.setEnabled(true);
  }

  /**
   * Shows the photo count and the last photo's thumbnail for the active list, and hides both when
   * the list is empty.
   */
  private void syncButtonAlbumState() {
    if (reportId != 0) {
      int size = answerPhoto.getUris().size();
      if (size == 0) {
        albumText.setVisibility(View.GONE);
        albumButton.setVisibility(View.GONE);
      } else {
        albumText.setVisibility(View.VISIBLE);
        albumButton.setVisibility(View.VISIBLE);
        albumText.setText(size + "");
        CacheManager.getInstance().setBitmapToUIFromURI(answerPhoto.getUris().get(size - 1), albumButton);
      }
    } else {
      int size = commentPaths.size();

      if (size == 0) {
        albumText.setVisibility(View.GONE);
        albumButton.setVisibility(View.GONE);
      } else {
        albumText.setVisibility(View.VISIBLE);
        albumButton.setVisibility(View.VISIBLE);
        albumText.setText(size + "");
        CacheManager.getInstance().setBitmapToUIFromURI(commentPaths.get(size - 1), albumButton);
      }
    }
  }

  /**
   * Opens the front camera by index, or the default back camera. It then rotates the display by 90
   * degrees, requests auto white balance, exposure, antibanding and focus where supported, and
   * sets the optimal picture size. Capture is enabled only after setParameters succeeds; any
   * exception is logged.
   */
  public Camera getCameraInstance() {
    Camera c = null;
    try {
        if (usingFrontCamera) {
          try {
            c = Camera.open(frontCameraId);
          } catch (RuntimeException e) {
            c = null;
          }
          // A front camera that fails to open falls back to camera 0 and clears usingFrontCamera.
          if (c == null) {
            MALogger.df("Could not open front camera");
            usingFrontCamera = false;
            c = Camera.open(0);
          }
        } else {
            c = Camera.open();
            // Camera.open() returns null when there is no back-facing camera, so index 0 is tried
            // instead.
            if (c == null) {
            c = Camera.open(0);
            }
        }
        c.setDisplayOrientation(90);

      params = c.getParameters();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        if (params.isAutoWhiteBalanceLockSupported()) params.setAutoWhiteBalanceLock(false);
        if (params.isAutoExposureLockSupported()) params.setAutoExposureLock(false);
        if (params.getSupportedAntibanding() != null) {
          if (params.getSupportedAntibanding().contains("auto")) {
            params.setAntibanding("auto");
          }
        }
      }

      params.setJpegQuality(100);
      List<String> focusModes = params.getSupportedFocusModes();
      // Focus mode is set only when "auto" is listed; otherwise the camera default stays.
      for (String focusMode : focusModes) {
        if (focusMode.equals("auto")) {
          params.setFocusMode(focusMode);
        }
      }

      // The flash button is made visible only when the camera reports flash modes.
      if (params.getSupportedFlashModes() != null) {
        flashButton.setVisibility(View.VISIBLE);
        params.setFlashMode(flashMode);
      }

      Size optimalSize = getOptimalSize(params.getSupportedPictureSizes());
      params.setPictureSize(optimalSize.width, optimalSize.height);
      params.setPictureFormat(ImageFormat.JPEG);
      c.setParameters(params);

      setCaptureEnabled(true);
      if (mPreview != null) mPreview.setCameraEnabled(true);
      MALogger.vdf(String.format("Camera initiated: %dx%d.", optimalSize.width, optimalSize.height));
    } catch (Exception e) {
        // Camera is not available (in use or does not exist)
      MALogger.ef("Camera error: "+e.getMessage());
      MALogger.logException(e);
    }
    return c;
  }

    /**
     * Reopens the camera chosen by usingFrontCamera and attaches a new preview for it; if opening
     * fails, nothing is shown and capture stays disabled.
     */
    private void switchCamera() {
        releaseCamera();

        mCamera = getCameraInstance();
        if (mCamera == null) {
            MALogger.ef("Cannot get camera instance");
            return;
        }
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        mPreview = new CameraPreview(this, mCamera, preview, null);
        mPreview.setCameraEnabled(true);
        preview.removeAllViews();
        preview.addView(mPreview);
    }

    /**
     * Returns the index of the first front-facing camera.
     */
    private int getFrontCameraId() {
        Camera.CameraInfo ci = new Camera.CameraInfo();
        for (int i = 0 ; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
        }
        return -1; // No front-facing camera found
    }
}
