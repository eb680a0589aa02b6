/*
 * Static picture element that shows a scenario image looked up by its stored name. The image is
 * drawn only when the Image record exists, is downloaded and has a non-empty local URL. A tap then
 * opens PictureViewActivity with the scenario id and image name. The name is read from JSON or a
 * cursor and written back to ContentValues.
 */
package ru.cyvino.database.model.element;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.R;
import ru.cyvino.activity.PictureViewActivity;
import ru.cyvino.database.model.Image;
import ru.cyvino.database.model.answer.Answer;
import ru.cyvino.utils.CacheManager;
import ru.cyvino.utils.MAStringUtils;

public class ElementPicture extends Element {
    private String imageName;

    protected ElementPicture(Context context, JSONObject json, String type, String scenarioId) throws JSONException {
        super(context, json, type, scenarioId);
    }

    protected ElementPicture(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public View getView(final Activity context, Answer answer) {
        final LayoutInflater inflater = context.getLayoutInflater();
        LinearLayout wrapper = (LinearLayout) inflater.inflate(R.layout.step_element_image, null);

        ImageView imageView = (ImageView) wrapper.findViewById(R.id.image_view);

        Log.d("CACHE_BITMAP", "Setting bitmap to picture");

        // If the record is missing, not downloaded or has no local URL, the layout is returned
        // with an empty ImageView and no click handler.
        Image image = Image.loadByName(context, imageName, getScenarioId());
        if (image != null && image.isDownloaded() && MAStringUtils.isNotEmpty(image.getLocalUrl())) {
            CacheManager.getInstance().setBitmapToUIFromURI(image.getLocalUrl(), imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pictureIntent = new Intent(context, PictureViewActivity.class);
                    pictureIntent.putExtra("scenarioID", getScenarioId());
                    pictureIntent.putExtra("imageName", imageName);

                    context.startActivity(pictureIntent);
                }
            });
        }

        return wrapper;
    }

    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        super.fillWithJSON(json);

        // getString makes "image_name" mandatory: a missing key throws JSONException instead of
        // falling back to a default.
        imageName = json.getString("image_name");
    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        super.fillWithCursor(cursor);

        // getColumnIndexOrThrow makes the image_name column mandatory in the cursor.
        imageName = cursor.getString(cursor.getColumnIndexOrThrow("image_name"));
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("image_name", imageName);
        return values;
    }
}
