/*
 * Shows the text passed in the launching intent's "content" extra on a screen with no action bar,
 * and closes when OK is tapped. On creation it also zeroes
 * GroupedTasksFragment.lastSuccesfulUpdateTime, a static field shared with that fragment.
 */
package ru.cyvino.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import ru.cyvino.R;
import ru.cyvino.fragment.menu.lists.GroupedTasksFragment;
import ru.cyvino.utils.MALogger;

public class PushActivity extends BaseMAActivity{

    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_layout);

        // A NullPointerException thrown while hiding the bar is logged, not rethrown, so the
        // screen still opens.
        try{
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null)
                actionBar.hide();
        } catch (NullPointerException npe) {
            MALogger.logException(npe);
        }

        GroupedTasksFragment.lastSuccesfulUpdateTime = 0;

        content = getIntent().getStringExtra("content");
        TextView contentTV = (TextView)findViewById(R.id.content);
        contentTV.setText(content);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the menu key, so no options menu opens here.
        if(keyCode==KeyEvent.KEYCODE_MENU){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Public with a single View parameter, the signature a layout onClick attribute needs.
     */
    public void onOkClick(View view){
        finish();
    }
}
