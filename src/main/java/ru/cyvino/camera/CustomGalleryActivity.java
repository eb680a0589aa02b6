package ru.cyvino.camera;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.cyvino.R;
import ru.cyvino.activity.BaseMAActivity;
import ru.cyvino.utils.CacheManager;
import ru.cyvino.utils.PixelFormatter;

/**
 * Lists the device's images, newest first, and lets the user pick several. The picked file paths
 * are returned in the String[] extra "all_path".
 */
public class CustomGalleryActivity extends BaseMAActivity {
    private final List<String> images = new ArrayList<>();
    private final Set<String> selected = new LinkedHashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_gallery);

        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    images.add(cursor.getString(0));
                }
            }
            cursor.close();
        }

        GridView grid = (GridView) findViewById(R.id.gallery_grid);
        grid.setAdapter(new GalleryAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = images.get(position);
                if (!selected.remove(path)) {
                    selected.add(path);
                }
                markSelection(view, path);
            }
        });

        findViewById(R.id.gallery_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("all_path", selected.toArray(new String[0]));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * A picked image is framed.
     */
    private void markSelection(View view, String path) {
        view.setBackgroundColor(getResources().getColor(selected.contains(path)
                ? android.R.color.holo_blue_light : android.R.color.transparent));
    }

    private class GalleryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image = (ImageView) convertView;
            if (image == null) {
                image = new ImageView(CustomGalleryActivity.this);
                image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) PixelFormatter.dpToPx(CustomGalleryActivity.this, 100)));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int padding = (int) PixelFormatter.dpToPx(CustomGalleryActivity.this, 4);
                image.setPadding(padding, padding, padding, padding);
            }
            String path = images.get(position);
            markSelection(image, path);
            CacheManager.getInstance().setBitmapToUIFromURI(path, image, true);
            return image;
        }
    }
}
