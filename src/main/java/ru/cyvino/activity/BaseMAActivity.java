package ru.cyvino.activity;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import ru.cyvino.fragment.BaseFragment;

/**
 * Base of the app's activities: hides the soft keyboard on touches outside text fields, as
 * BaseFragment does for fragments.
 */
public class BaseMAActivity extends AppCompatActivity {
    public static void hideSoftKeyboard(Activity activity) {
        BaseFragment.hideSoftKeyboard(activity);
    }

    public void setupKeyboard(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(BaseMAActivity.this);
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupKeyboard(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
