package ru.cyvino.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.cyvino.R;
import ru.cyvino.utils.CacheManager;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;

/**
 * Full-screen photos to swipe through, starting at "current_item". With a report and element the
 * photos are the element's answer, and deleting one removes it from the answer. Otherwise they
 * come as the JSON array "paths": "comment_creation" lets the user delete and returns the
 * remaining "paths" (empty string when none is left), "comment" only shows them.
 */
public class PhotoPreviewActivity extends PhotoActivity {
    private List<String> paths = new ArrayList<>();
    private boolean commentCreation;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_preview_activity);

        String type = getIntent().getStringExtra("type");
        commentCreation = "comment_creation".equals(type);
        if (reportId != 0) {
            if (answerPhoto != null) {
                paths = answerPhoto.getUris();
            }
        } else {
            String json = getIntent().getStringExtra("paths");
            if (!MAStringUtils.isEmpty(json)) {
                try {
                    paths = MAStringUtils.jsonToArray(new JSONArray(json));
                } catch (JSONException e) {
                    MALogger.logException(e);
                }
            }
            if (commentCreation) {
                returnPaths();
            }
        }

        pager = (ViewPager) findViewById(R.id.photo_pager);
        pager.setAdapter(new PhotoPagerAdapter());
        pager.setCurrentItem(getIntent().getIntExtra("current_item", 0));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
            }
        });

        View deleteButton = findViewById(R.id.photo_delete);
        deleteButton.setVisibility("comment".equals(type) ? View.GONE : View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCurrent();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reportId != 0 && answerPhoto != null) {
            paths = answerPhoto.getUris();
        }
        pager.getAdapter().notifyDataSetChanged();
        updateTitle();
    }

    private void deleteCurrent() {
        int index = pager.getCurrentItem();
        if (index >= paths.size()) {
            return;
        }
        if (reportId != 0) {
            if (answerPhoto == null) {
                return;
            }
            // removeUri changes the list that paths points to and saves the answer.
            answerPhoto.removeUri(index);
        } else {
            new File(paths.remove(index).replace("file://", "")).delete();
            if (commentCreation) {
                returnPaths();
            }
        }
        pager.getAdapter().notifyDataSetChanged();
        if (paths.isEmpty()) {
            finish();
        } else {
            updateTitle();
        }
    }

    private void returnPaths() {
        Intent data = new Intent();
        data.putExtra("paths", MAStringUtils.arrayToJson(new ArrayList<>(paths)));
        setResult(RESULT_OK, data);
    }

    private void updateTitle() {
        if (getSupportActionBar() != null && !paths.isEmpty()) {
            getSupportActionBar().setTitle((pager.getCurrentItem() + 1) + " / " + paths.size());
        }
    }

    private class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(container.getContext());
            String path = paths.get(position);
            if (!MAStringUtils.isEmpty(path)) {
                CacheManager.getInstance().setBitmapToUIFromURI(path, image, false, false, true);
            }
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt after a deletion so that each shows its new photo.
            return POSITION_NONE;
        }
    }
}
