package ru.cyvino.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import ru.cyvino.database.model.Image;
import ru.cyvino.utils.CacheManager;

/**
 * One picture full screen: a file from the "path" extra, or a scenario image named by the
 * "scenarioID" and "imageName" extras.
 */
public class PictureViewActivity extends BaseMAActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("path");
        if (path == null) {
            Image image = Image.loadByName(this, getIntent().getStringExtra("imageName"), getIntent().getStringExtra("scenarioID"));
            path = image == null ? null : image.getLocalUrl();
        }
        if (path == null) {
            finish();
            return;
        }
        ImageView picture = new ImageView(this);
        picture.setBackgroundColor(Color.BLACK);
        setContentView(picture);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        CacheManager.getInstance().setBitmapToUIFromURI(path, picture, false, false, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
