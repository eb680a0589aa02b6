/*
 * Lets the user write text and attach photos, then either opens a new ticket or comments on an
 * existing one. Photos come from a chooser that offers gallery pick and a camera. Each file from
 * the system camera or the gallery is rotated, scaled and re-encoded as a JPEG in a tickets
 * folder, and its path is added to paths, which backs the thumbnail row. Sending validates the
 * input, shows the progress dialog and hands text and paths to the API manager; the callback
 * registered in onStart closes the screen on success.
 */
package ru.cyvino.helpdesk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.cyvino.FORAppApplication;
import ru.cyvino.R;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.DefaultDialoger;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.ResponseDialogInterface;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.camera.CameraActivity;
import ru.cyvino.camera.PhotoPreviewActivity;
import ru.cyvino.dialog.ProgressDialogMillionAgents;
import ru.cyvino.utils.BackupUtility;
import ru.cyvino.utils.CacheManager;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.PictureDownloader;
import ru.cyvino.utils.PixelFormatter;
import ru.cyvino.utils.RealPathUtil;

public class CommentCreationActivity extends AppCompatActivity implements ResponseDialogInterface, PictureDownloader.OnDownloaderFinishedListener {

	/**
	 * Request code for the preview screen opened from a thumbnail; its result replaces the whole
	 * paths list.
	 */
	private static final int SHOW_REQUEST = 455;

	/**
	 * Box the decoded photo is scaled to fit, using the smaller of the two ratios: a 1500x2000
	 * bitmap gets min(1024/1500, 768/2000) = 0.384 and becomes 576x768, and smaller bitmaps are
	 * scaled up.
	 */
	private final static int PHOTO_WIDTH = 1024;
	private final static int PHOTO_HEIGHT = 768;

	/**
	 * CAMERA_REQUEST is used only when the chooser's extra intent is the system capture action;
	 * the in-app camera is launched under GALLERY_REQUEST and answers with a paths extra.
	 */
	private static final int CAMERA_REQUEST = 1;
	private static final int GALLERY_REQUEST = 2;

	/**
	 * MediaStore row created before the system camera starts; the capture is written there and
	 * read back in onActivityResult, and it is kept in the saved bundle so the result can still be
	 * found after recreation.
	 */
	private Uri mPhotoUri;

	EditText commentText;


	/**
	 * True only when the extra type equals new_ticket; it picks the title, which API call sending
	 * makes, and the failure message.
	 */
	boolean createNew;
	long ticketID;

	/**
	 * Paths of attached photos in display order; the adapter reads this list directly, so every
	 * change is followed by notifyDataSetChanged.
	 */
	ArrayList<String> paths;

	CommentCreationAdapter adapter;

	TextView connectionInfo;

	AndroidAPIManager apiManager;

	private ProgressDialogMillionAgents pDialog;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("imageCaptureUri", mPhotoUri);
		outState.putString("value", commentText.getText().toString());
		outState.putBoolean("createnew", createNew);
		outState.putLong("ticket", ticketID);

		if (paths != null) {
			// Stored as a JSON string and parsed back into paths by onCreate.
			outState.putString("paths", MAStringUtils.arrayToJson(paths));
		}

		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String value = extras.getString("type");
			if (value != null && value.equals("new_ticket")) {
				createNew = true;
			}
			ticketID = extras.getLong("ticketID");
		}
		paths = new ArrayList<>();
		String restoredText = null;
		if (savedInstanceState != null) {
			createNew = savedInstanceState.getBoolean("createnew");
			mPhotoUri = savedInstanceState.getParcelable("imageCaptureUri");
			String value = savedInstanceState.getString("value");
			if (value == null) {
				value = "";
			}
			restoredText = value;

			ticketID = savedInstanceState.getLong("ticket");

			String item = savedInstanceState.getString("paths");
			if (item != null) {
				// On a parse error the exception is only logged, and paths stays the empty list
				// created above.
				try {
					paths = MAStringUtils.jsonToArray(new JSONArray(item));
				} catch (JSONException e) {
					MALogger.logException(e);
				}
			}
		}
		pDialog = new ProgressDialogMillionAgents(this, getString(R.string.sending), true);

		setContentView(R.layout.comment_creation);
		commentText = (EditText) findViewById(R.id.comment_text);
		connectionInfo = (TextView) findViewById(R.id.connectionInfo);

		// the text view exists only after the layout is set
		if (restoredText != null) {
			commentText.setText(restoredText);
		}

		if (createNew) {
			getSupportActionBar().setTitle(getString(R.string.ticketcreation));
		} else {
			getSupportActionBar().setTitle(getString(R.string.commentcreation));
		}
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.exit));

		((LinearLayout)findViewById(R.id.comment_creation_add_photo)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchChooser();
			}
		});

		RecyclerView imageRecycler = (RecyclerView) findViewById(R.id.createcomment_images);
		imageRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		imageRecycler.setAdapter(adapter = new CommentCreationAdapter());
	}

	@Override
	public void onStart() {
		// The callback is registered on each start so that API responses reach this screen's
		// callback field.
		apiManager = AndroidAPIManager.getInstance(this);
		apiManager.setRequestCallBack(callback);
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		FORAppApplication.inBackground = true;
		FORAppApplication.lastPausedActivity = this;
	}
	@Override
	protected void onResume() {
		super.onResume();
		FORAppApplication.inBackground = false;
		FORAppApplication.currentInnerActivity = this;
		if (FORAppApplication.getInstance() != null) {
			FORAppApplication.getInstance().setConnectionInfo();
			FORAppApplication.redrawConnectionLabel(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.sendComment:
				if (validate()) {
					hideSoftKeyboard(CommentCreationActivity.this);
					if (createNew) {
						createNewTicket();
					} else {
						addCommentToTicket();
					}
				}
				break;
			case android.R.id.home:

				// Leaving this way does not call deletePhotos, so JPEGs already written to the
				// tickets folder stay on disk.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hides the keyboard for whichever view has focus; a null activity returns at once, and the
	 * NullPointerException raised when no view has focus is swallowed, so the call does nothing
	 * then.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		try {
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		} catch (NullPointerException npe) {

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.comment_creation_menu, menu);
		return true;
	}

	/**
	 * Passes when the text is non-empty or at least one photo is attached; only empty text with no
	 * photos shows the toast. Whitespace counts as text, so a single space passes.
	 */
	private boolean validate() {

		if (commentText.getText().toString().equals("")) {
			if (paths.size() > 0) {
				return true;
			} else {
				Toast.makeText(CommentCreationActivity.this, getString(R.string.ticket_message_empty), Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * The dialog is shown before the request; the outcome arrives in callback, which dismisses it.
	 */
	private void createNewTicket() {

		pDialog.show();
		apiManager.createNewTicket(commentText.getText().toString(), paths);
	}
	private void addCommentToTicket() {
		pDialog.show();
		apiManager.addNewComment(commentText.getText().toString(), paths, ticketID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked here. Only a file that exists and is non-empty is taken,
		// and the list is redrawn either way.
		// The chooser also offers the gallery, so a picked item is handled as a gallery result.
		if (requestCode == CAMERA_REQUEST && data != null && (data.getData() != null || data.getStringExtra("paths") != null)) {
			requestCode = GALLERY_REQUEST;
		}
		// Camera branch: the file is found through mPhotoUri; without a path the method returns
		// and the list is not redrawn.
		if (requestCode == CAMERA_REQUEST) {
			String path = getRealPathFromURI(mPhotoUri);
			if (path == null) {
				return;
			}
			File file = new File(path);
			// A zero-length file means nothing was captured; savePicture, which deletes this
			// camera file afterwards, runs only for a non-empty one.
			if (file.exists() && file.length() > 0) {
				savePicture(file, false);
			}
			adapter.notifyDataSetChanged();
		} else if (requestCode == GALLERY_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// The in-app camera returns a JSON array of path strings, which are appended
					// as they are, without re-encoding.
					if (data.getStringExtra("paths") != null) {
						try {
							JSONArray ar = new JSONArray(data.getStringExtra("paths"));
							for (int i = 0; i < ar.length(); i++) {
								paths.add((String) ar.get(i));
							}
							adapter.notifyDataSetChanged();
						}catch (JSONException e) {

							MALogger.logException(e);
						}


					} else if (data.getData() != null) {
						// A gallery item is resolved to a file path and saved with isGallery true,
						// so the user's original file is kept.
						String path = RealPathUtil.uriToFilename(this, data.getData());
						if (path != null) {
							File file = new File(path);
							if (file.exists() && file.length() > 0) {
								savePicture(file, true);
							}
							adapter.notifyDataSetChanged();
						}

					}
				}
			}
		} else if (requestCode == SHOW_REQUEST) {
			try {
				// The preview screen returns the edited list; an empty string means every photo
				// was removed, and anything else is parsed as a JSON array that replaces paths.
				String item = data.getStringExtra("paths");
				if (item.equals("")) {
					paths = new ArrayList<>();
				} else {
					paths = MAStringUtils.jsonToArray(new JSONArray(item));
				}
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				MALogger.logException(e);
			}
		}

	}

	private void launchChooser() {
		Intent intent = getChooserIntent();
		int requestCode = GALLERY_REQUEST;
		Intent cameraIntent = (Intent) intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(cameraIntent.getAction())) {
			ContentValues values = new ContentValues();
			// Inserting empty ContentValues creates a new image row, whose URI becomes the capture
			// target through EXTRA_OUTPUT.
			mPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			requestCode = CAMERA_REQUEST;
		}
		startActivityForResult(intent, requestCode);
	}

	private Intent getChooserIntent() {
		Intent chooserIntent = Intent.createChooser(getGalleryIntent(), getString(R.string.select_photo_source));
		// The gallery pick is the main intent and the camera is the only extra intent, which is
		// why launchChooser reads it at index 0.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {getCameraIntent()});
		return chooserIntent;
	}

	private Intent getGalleryIntent() {
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_PICK);
		return galleryIntent;
	}

	private Intent getCameraIntent() {
		// camera_prefs at its default of 0 selects the in-app CameraActivity; any other value, for
		// example 1, selects the system capture action.
		int value = PreferenceManager.getDefaultSharedPreferences(this).getInt("camera_prefs", 0);
		boolean isDefaultCameraUsed = value != 0;
		return isDefaultCameraUsed ? getDefaultCameraIntent() : getCustomCameraIntent();
	}

	private Intent getDefaultCameraIntent() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		return cameraIntent;
	}
	/**
	 * Targets CameraActivity with type comment; the loop draws the icon of each app that handles
	 * the system capture action into a bitmap and stores it as the shortcut icon extra. Each pass
	 * overwrites the last, so the final app listed wins, and no extra is set when none is found.
	 */
	private Intent getCustomCameraIntent() {
		Intent cameraIntent = new Intent(this, CameraActivity.class);
		cameraIntent.putExtra("type", "comment");
		Intent localIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		PackageManager localPackageManager = this.getPackageManager();
		List localList = localPackageManager.queryIntentActivities(localIntent, 0);
		Iterator localIterator = localList.iterator();
		while (localIterator.hasNext()) {
			ResolveInfo localResolveInfo = (ResolveInfo)localIterator.next();
			Drawable localDrawable = localResolveInfo.loadIcon(localPackageManager);
			Bitmap localBitmap = Bitmap.createBitmap(localDrawable.getIntrinsicWidth(), localDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas localCanvas = new Canvas(localBitmap);
			localDrawable.setBounds(0, 0, localCanvas.getWidth(), localCanvas.getHeight());
			localDrawable.draw(localCanvas);
			cameraIntent.putExtra("android.intent.extra.shortcut.ICON", localBitmap);
		}

		return cameraIntent;
	}

	/**
	 * Reads the DATA column of the query's first row; when the resolver returns no cursor, the
	 * URI's own path is used instead. A null URI gives null.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		if (contentUri == null) {
			return null;
		}
		Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
		String path;
		if (cursor == null) {
			path = contentUri.getPath();
		} else {
			cursor.moveToFirst();
			int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			path = cursor.getString(index);
			cursor.close();
		}
		return path;
	}

	private void savePicture(File temp, boolean isGallery) {
		long size = temp.length();

		// Orientation is looked up by scanning images newest first and taking the first row whose
		// SIZE equals the file's length; the match uses the byte count alone.
		Cursor cur = this.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.SIZE}, null, null,
				MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
		// -1 means the orientation is not known yet
		int orientation = -1;
		if (cur != null && cur.getCount() != 0) {
			while (cur.moveToNext()) {
				if (cur.getLong(1) == size) {
					orientation = cur.getInt(0);
					break;
				}
			}
		}
		if (cur != null) {
			cur.close();
		}
		// When no row matched, the EXIF tag is read from the file itself; an unreadable file
		// leaves -1, which applies no rotation.
		if (orientation == -1) {
			try {
				ExifInterface exif = new ExifInterface(temp.getAbsolutePath());
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		File destinationFile = getOutputMediaFile();
		FileOutputStream out = null;
		boolean saved = false;
		try {
			out = new FileOutputStream(destinationFile);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// The first decode reads only the dimensions; the second loads pixels subsampled when
			// either side is over 1000, keeping memory down, and an OutOfMemoryError is still
			// caught below.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(temp.getAbsolutePath(), opts);
			int width = opts.outHeight;
			int height = opts.outWidth;
			if (width > 1000 || height > 1000) {
				opts.inSampleSize = CacheManager.calculateInSampleSize(opts, 1000, 1000);
			}
			opts.inJustDecodeBounds = false;
			Bitmap bmp = BitmapFactory.decodeFile(temp.getAbsolutePath(), opts);

			Matrix m = new Matrix();
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			Log.d("FAKE_PHOTO", "Width " + w + "; height " + h);
			float scaleWidth = ((float) PHOTO_WIDTH) / w;
			float scaleHeight = ((float) PHOTO_HEIGHT) / h;
			float maxScale = Math.min(scaleHeight, scaleWidth);
			m.preScale(maxScale, maxScale);
			// The cases match ExifInterface orientation constants; any other value, including -1,
			// adds no rotation.
			switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					m.postRotate(0);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					m.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					m.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					m.postRotate(270);
					break;
			}
			// Scaling and rotation are applied in one filtered copy, written as JPEG at quality
			// 75; the copy is cached under the destination path, the same string the adapter later
			// passes to setBitmapToUIFromURI.
			Bitmap newPhoto = Bitmap.createBitmap(bmp, 0, 0, w, h, m, true);
			newPhoto.compress(Bitmap.CompressFormat.JPEG, 75, out);
			bmp.recycle();

			CacheManager manager = CacheManager.getInstance();
			manager.put(destinationFile.getPath(), newPhoto);
			out.flush();
			out.close();
			// The path is recorded only after the stream is flushed and closed, and saved marks
			// success for the finally block.
			paths.add(destinationFile.getPath());
			saved = true;
			MALogger.vdf("Photo for comment saved: " + Uri.fromFile(destinationFile).toString());
		} catch (FileNotFoundException e) {
			MALogger.ef("Photo for comment. File not found: " + e.getMessage());
		} catch (IOException e) {
			MALogger.ef("Photo for comment. Error accessing file: " + e.getMessage());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			MALogger.ef("Photo for comment. " + e.getMessage());
			MALogger.logException(e);
		} catch (Exception e) {
			MALogger.logException(e);
		} finally {
			// On any failure the open stream is closed and the partial destination file removed; a
			// camera source file is deleted whether or not saving worked, and a gallery file never
			// is.
			if (!saved) {
				if (out != null) {
					try {
						out.close();
					} catch (IOException closeError) {
						MALogger.logException(closeError);
					}
				}
				destinationFile.delete();
			}
			if (!isGallery) {
				temp.delete();
			}
		}
	}

	private File getOutputMediaFile() {
		File mediaStorageDir = new File(BackupUtility.getBackupDirectory(this), "tickets");
		if (!mediaStorageDir.exists()){
			mediaStorageDir.mkdirs();
		}
		// Files are named by the current time in milliseconds with a .jpg suffix, inside a tickets
		// folder that is created on first use.
		String timeStamp = String.valueOf(System.currentTimeMillis());
		return new File(mediaStorageDir, timeStamp + ".jpg");
	}

	private void deletePhotos() {
		for (int i = 0; i < paths.size(); i++) {
			String photo = paths.get(i).replace("file://", "");
			File f = new File(photo);
			if (f.exists()) {
				f.delete();
			}
		}
	}

	private RequestCallBack callback = new RequestCallBack(){

		@Override
		public void onApiRequestResult(AndroidApiVolleyResponse response) {
			// Any successful response clears the not-connected flag and redraws the connection
			// label, before the request type is checked.
			if (ResponseStatus.isSuccess(response.getCode()) && FORAppApplication.notConnected) {
				FORAppApplication.notConnected = false;
				FORAppApplication.redrawConnectionLabel(false);
			}
			// Type 26: a failure dismisses the dialog and shows a ticket or comment error, chosen
			// by createNew; success continues below.
			if (response.getRequestType() == 26) {
				if (!ResponseStatus.isSuccess(response.getCode())) {
					pDialog.dismiss();
					if (createNew) {
						DefaultDialoger.showResponseDialog(getSupportFragmentManager(), R.string.dialog_error_title, getString(R.string.ticket_upload_failed), false, "upload_fail", CommentCreationActivity.this);
					} else {
						DefaultDialoger.showResponseDialog(getSupportFragmentManager(), R.string.dialog_error_title, getString(R.string.comment_upload_failed), false, "upload_fail", CommentCreationActivity.this);
					}
				} else {
					// poll removes the head item and hands it to a PictureDownloader, whose
					// completion closes the screen through onDownloadFinished, so one item is
					// handled per send. With nothing queued, the photos are deleted and the screen
					// finishes.
					if (CommentsListToLoadImages.size() > 0) {
						new PictureDownloader(CommentCreationActivity.this, CommentsListToLoadImages.poll(), CommentCreationActivity.this).run();
					} else {
						pDialog.dismiss();
						deletePhotos();
						finish();
					}

				}
			} else if (response.getRequestType() == 28) {
				// Type 28 dismisses the dialog first and shows a failure dialog with an empty
				// message; on success it follows the same path as type 26.
				pDialog.dismiss();
				if (!ResponseStatus.isSuccess(response.getCode())) {

					DefaultDialoger.showResponseDialog(getSupportFragmentManager(), R.string.dialog_error_title, "", false, "upload_fail", CommentCreationActivity.this);

				} else {
					if (CommentsListToLoadImages.size() > 0) {
						new PictureDownloader(CommentCreationActivity.this, CommentsListToLoadImages.poll(), CommentCreationActivity.this).run();
					} else {
						pDialog.dismiss();
						deletePhotos();
						finish();
					}

				}
			}
		}
	};

	/**
	 * Both dialog buttons do nothing, so after a failed upload the screen stays open with text and
	 * photos intact for another send.
	 */
	@Override
	public void doPositiveClick(String tag) {
		// empty
	}

	@Override
	public void doNegativeClick(String tag) {
		// empty
	}

	/**
	 * isSuccess is ignored: the screen closes and the local photos are deleted either way.
	 * runOnUiThread posts the work when called off the UI thread and runs it at once when already
	 * on it.
	 */
	@Override
	public void onDownloadFinished(boolean isSuccess) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pDialog.dismiss();
				deletePhotos();
				finish();
			}
		});
	}

	private class CommentCreationAdapter extends RecyclerView.Adapter<ImageViewHolder> {

		@Override
		public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_preview_image, parent, false);
			return new ImageViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ImageViewHolder holder, int position) {
			final String path = (String) getItem(position);
			CacheManager.getInstance().setBitmapToUIFromURI(path, (ImageView)holder.itemView, true);
			// A tap opens the preview with the whole list and the tapped index; its result comes
			// back under SHOW_REQUEST.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CommentCreationActivity.this, PhotoPreviewActivity.class);
					intent.putExtra("paths", MAStringUtils.arrayToJson(paths));
					intent.putExtra("current_item", paths.indexOf(path));
					intent.putExtra("type", "comment_creation");
					startActivityForResult(intent, SHOW_REQUEST);
				}
			});

			int thumbSize = (int) PixelFormatter.dpToPx(CommentCreationActivity.this, 120);

			BitmapFactory.Options localOptions = new BitmapFactory.Options();
			localOptions.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(path.replace("file://", ""), localOptions);

			int width = localOptions.outWidth;
			int height = localOptions.outHeight;

			// Scales the longest side to 120dp: at 3x density thumbSize is 360 px, so a 4000x3000
			// image gives 4000/360 = 11.11 and the view gets 360x270; the compound division
			// truncates to int.
			float sampleSize = ((float) Math.max(width, height)) / thumbSize;
			width /= sampleSize;
			height /= sampleSize;

			((ImageView)holder.itemView).setMaxWidth(width);
			((ImageView)holder.itemView).setMinimumWidth(width);
			((ImageView)holder.itemView).setMaxHeight(height);
			((ImageView)holder.itemView).setMinimumHeight(height);

			((ImageView)holder.itemView).setTag(path);

		}

		@Override
		public int getItemCount() {
			return paths.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public Object getItem(int position) {
			return paths.get(position);
		}
	}

	public class ImageViewHolder extends RecyclerView.ViewHolder {
		public ImageViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden label takes no layout space.
	 */
	public void drawConnectionLabel(boolean draw) {
		if (draw) {
			connectionInfo.setVisibility(View.VISIBLE);
		} else {
			connectionInfo.setVisibility(View.GONE);
		}
	}
}
