package ru.cyvino.activity.map;

import android.os.Bundle;
import android.view.MenuItem;

import ru.cyvino.R;
import ru.cyvino.activity.BaseMAActivity;
import ru.cyvino.database.model.Task;
import ru.cyvino.widget.map.YandexMapFragment;

/**
 * Full-screen Yandex map of one task, GoogleMapActivity's twin: YandexMapFragment draws the
 * object's marker or the sector for the "task_id" extra.
 */
public class YandexMapActivity extends BaseMAActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long taskId = getIntent().getLongExtra("task_id", 0);
        if (Task.loadById(this, taskId) == null) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong(YandexMapFragment.TASK_ID, taskId);
            args.putBoolean(YandexMapFragment.SHOW_ZOOM, true);
            YandexMapFragment fragment = new YandexMapFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.exit));
        }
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
