package ru.cyvino.database.model.element;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.camera.CameraActivity;
import ru.cyvino.camera.PhotoPreviewActivity;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.database.model.answer.AnswerPhoto;
import ru.cyvino.utils.CacheManager;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.PixelFormatter;

/**
 * Photo element whose view is a horizontal strip of thumbnails for the answer's image URIs, plus a
 * label, a count hint and a capture button. Taps go either straight to a camera or, when
 * from_gallery is set, to a dialog offering camera or gallery. Each launch is passed to
 * listener.performTask together with this element. The adapter reads answerPhoto's URI list
 * directly, so refreshing it after the list changes is enough to redraw. The from_gallery flag is
 * persisted alongside the min and max counts.
 */
public class ElementPhoto extends ElementMedia {

    private PhotoAdapter adapter;
    private RecyclerView container;
    private RecyclerView.LayoutManager mLayoutManager;
    private LayoutInflater inflater;
    private View fillErrorBackground;
    private TextView requiredAsterisk;
    private ImageButton mediaButton;
    private TextView mediaText;
    private TextView amountText;
    private ViewGroup wrapper;
    private Dialog dialog;
    /**
     * Chooses the tap behaviour. When true, a camera-or-gallery dialog is shown; when false, the
     * camera opens directly.
     */
    private boolean fromGallery;

    /**
     * The answer from the latest getView call. The adapter, setText and the camera and preview
     * intents all read its URIs and report id.
     */
    private AnswerPhoto answerPhoto;

    protected ElementPhoto(Context context, Cursor cursor) {
        super(context, cursor);
    }

    protected ElementPhoto(Context context, JSONObject json, String type, String scenarioId) throws JSONException {
        super(context, json, type, scenarioId);
    }

    @Override
    public View getView(Activity context, Answer answer) {
        // The answer and inflater are stored in fields before initialize runs, because initialize
        // and the adapter read them from there.
        this.answerPhoto = (AnswerPhoto)answer;
        this.inflater = context.getLayoutInflater();
        this.wrapper = (ViewGroup) inflater.inflate(R.layout.element_photo, null);

        initialize(mContext, answer);
        return wrapper;
    }

    private void initialize(final Context context, final Answer answer) {
        mediaButton = (ImageButton) wrapper.findViewById(R.id.mediaCameraBtn);
        mediaText = (TextView) wrapper.findViewById(R.id.media_text);
        amountText = (TextView) wrapper.findViewById(R.id.amount_text);
        container = (RecyclerView) wrapper.findViewById(R.id.mediaPhotoContainer);

        mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        container.setLayoutManager(mLayoutManager);

        requiredAsterisk = (TextView) wrapper.findViewById(R.id.required_asterisk);
        fillErrorBackground = wrapper.findViewById(R.id.rootLay);
        View elementPhotoLay = wrapper.findViewById(R.id.rootLay2);
        mediaText.setOnClickListener(photoListener);
        amountText.setOnClickListener(photoListener);
        // On an empty strip, lifting the finger acts like a tap and consumes the event. Once
        // photos exist it returns false, so scrolling and thumbnail clicks work normally.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (container.getAdapter().getItemCount() == 0) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (fromGallery) {
                            launchSelection();
                        } else {
                            Intent intent = getCameraIntent();
                            // Camera launches pass request code 10 and gallery launches pass 1, so
                            // the two paths reach performTask with distinct codes.
                            listener.performTask(10, intent, ElementPhoto.this);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        fillErrorBackground.setOnClickListener(photoListener);
        elementPhotoLay.setOnClickListener(photoListener);
        mediaButton.setOnClickListener(photoListener);

        // The adapter must exist before setPhotos, which only notifies it.
        initPhotoAdapter();

        setPhotos(answerPhoto.getUris(), answer);
        drawRequired(fillErrorBackground, requiredAsterisk, answer, mediaText);
        setText();
        setBtn();
    }

    private void initPhotoAdapter() {
        adapter = new ElementPhoto.PhotoAdapter();
        container.setAdapter(adapter);
    }

    /**
     * Casts the strip's context to AppCompatActivity, so the view must live in such an activity.
     * The dialog is kept in a field so that both buttons can dismiss it before launching.
     */
    private void launchSelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(container.getContext());
        View mDialogView = ((AppCompatActivity) container.getContext()).getLayoutInflater().inflate(R.layout.chooser_dialog, null);
        mDialogView.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.performTask(10, getCameraIntent(), ElementPhoto.this);
            }
        });
        mDialogView.findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.performTask(1, getChooserIntent(), ElementPhoto.this);
            }
        });
        builder.setView(mDialogView);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Example with max 3 and 5 photos: the delete text shows 2, in red. With min 0 and max 0 it
     * reads "not necessary". With min 2 and max 2 it asks for 2 photos, and with min 2 and max 5
     * it asks for 2 to 5. When min is above 0 and max is 0, the text is left as it was.
     */
    private void setText() {
        String labelName = getPlaceholder();
        mediaText.setText(MAStringUtils.isBlank(labelName) ? mContext.getString(R.string.camera_element) : labelName);
        int photos = answerPhoto.getUris().size();

        // The colour is reset first because an earlier call may have turned it red.
        amountText.setTextColor(mContext.getResources().getColor(R.color.black));

        if (min == 0) {
            if (max > 0) {
                if (max < photos) {
                    amountText.setText(String.format(mContext.getString(R.string.photos_delete), photos - max));
                    amountText.setTextColor(mContext.getResources().getColor(R.color.red_main_color));
                } else {
                    amountText.setText(String.format(mContext.getString(R.string.photos_needed_no_more), max));
                }
            } else {
                amountText.setText(mContext.getString(R.string.photos_not_necessary));
            }
        } else {
            if (max > 0) {
                if (max < photos) {
                    amountText.setText(String.format(mContext.getString(R.string.photos_delete), photos - max));
                    amountText.setTextColor(mContext.getResources().getColor(R.color.red_main_color));
                } else {
                    if (max == min) {
                        amountText.setText(String.format(mContext.getString(R.string.photos_needed), min));
                    } else {
                        amountText.setText(String.format(mContext.getString(R.string.photos_needed_from_to), min, max));
                    }
                }
            }
        }
    }

    private void setPhotos(List<String> uris, Answer answer) {
        adapter.notifyDataSetChanged();
    }

    private void setBtn() {
        mediaButton.setEnabled(true);
    }

    /**
     * One shared handler for the label, the count, both backgrounds and the button, so every tap
     * target launches the same way.
     */
    private View.OnClickListener photoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (fromGallery) {
                launchSelection();
            } else {
                Intent intent = getCameraIntent();
                listener.performTask(10, intent, ElementPhoto.this);
            }
        }
    };

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Backed directly by answerPhoto.getUris(), so the item count and paths always reflect that
     * live list.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<ElementPhoto.MyViewHolder> {

        @Override
        public ElementPhoto.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_preview_image, parent, false);

            return new ElementPhoto.MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ElementPhoto.MyViewHolder holder, int position) {
            final String path = (String) getItem(position);


            CacheManager.getInstance().setBitmapToUIFromURI(path, (ImageView) holder.itemView, true);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(mContext, PhotoPreviewActivity.class);
                    i.putExtra("report_id", answerPhoto.getReportId());
                    i.putExtra("element_id", getId());
                    i.putExtra("minPhotos", min);
                    i.putExtra("maxPhotos", max);
                    i.putExtra("elementName", getKey());
                    i.putExtra("className", ElementPhoto.class.toString());
                    i.putExtra("uri", path);
                    // indexOf returns the first match, so duplicate paths open at the first copy's
                    // position.
                    i.putExtra("current_item", answerPhoto.getUris().indexOf(path));
                    mContext.startActivity(i);
                }
            });

            // пиксель не эквивалент dp на разных экранах
            int predefinedPreviewSize = (int) PixelFormatter.dpToPx(mContext, 120);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path.replace("file://", ""), options);

            // Scale the preview so that its longer side fits the predefined size
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            // Example: a 2400x1800 image at 240 px (2x density) gives a ratio of 10, so the
            // thumbnail is 240x180. The compound division on an int truncates the result back to
            // an int.
            float transformRatio = ((float) Math.max(imageWidth, imageHeight)) / predefinedPreviewSize;
            imageWidth /= transformRatio;
            imageHeight /= transformRatio;

            ((ImageView) holder.itemView).setMaxWidth(imageWidth);
            ((ImageView) holder.itemView).setMinimumWidth(imageWidth);
            ((ImageView) holder.itemView).setMaxHeight(imageHeight);
            ((ImageView) holder.itemView).setMinimumHeight(imageHeight);
            ((ImageView) holder.itemView).setTag(path);
        }

        @Override
        public int getItemCount() {
            return answerPhoto.getUris().size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public Object getItem(int position) {
            return answerPhoto.getUris().get(position);
        }
    }

    private Intent getCameraIntent() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The preference defaults to 0, which selects the in-app CameraActivity; any non-zero
        // value selects the system camera.
        boolean isStandardCamera = sharedPreferences.getInt("camera_prefs", 0) != 0;
        if (isStandardCamera) {
            return getDefaultCameraIntent();
        } else {
            return getCustomCameraIntent();
        }
    }

    private Intent getDefaultCameraIntent() {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    private Intent getCustomCameraIntent() {
        Intent intent = new Intent(mContext, CameraActivity.class);
        // The same extras are sent to PhotoPreviewActivity, so both screens get the report,
        // element, limits and class name.
        intent.putExtra("report_id", answerPhoto.getReportId());
        intent.putExtra("element_id", getId());
        intent.putExtra("minPhotos", min);
        intent.putExtra("maxPhotos", max);
        intent.putExtra("elementName", getKey());
        intent.putExtra("className", ElementPhoto.class.toString());

        Intent shortcutIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = mContext.getPackageManager();
        // Every activity that handles ACTION_IMAGE_CAPTURE has its icon drawn into an ARGB bitmap.
        // Each pass overwrites EXTRA_SHORTCUT_ICON, so the last match's icon is the one sent, and
        // no icon is added when nothing matches.
        List<ResolveInfo> matches = packageManager.queryIntentActivities(shortcutIntent, 0);
        for (ResolveInfo resolve : matches) {
            Drawable iconDrawable = resolve.loadIcon(packageManager);
            Bitmap bitmap = Bitmap.createBitmap(
                    iconDrawable.getIntrinsicWidth(),
                    iconDrawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            iconDrawable.draw(canvas);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
        }
        return intent;
    }

    private Intent getGalleryIntent(){
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
        }
        return intent;
    }

    private Intent getChooserIntent(){
        return Intent.createChooser(getGalleryIntent(), mContext.getString(R.string.select_photo_source));
    }

    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        super.fillWithJSON(json);
        // Defaults to false, so JSON without the key opens the camera directly.
        fromGallery = json.optBoolean("from_gallery", false);
    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        super.fillWithCursor(cursor);
        // Stored as an integer column, where any positive value means gallery selection is
        // allowed.
        fromGallery = cursor.getInt(cursor.getColumnIndexOrThrow("from_gallery")) > 0;
    }

    @Override
    public boolean isRequired() {
        // Required comes only from min, so any positive minimum photo count makes the element
        // required.
        return min > 0;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("min", min);
        values.put("max", max);
        // The flag is written as 1 or 0 to match the > 0 check in fillWithCursor.
        values.put("from_gallery", fromGallery ? 1 : 0);
        return values;
    }
}
