/*
 * Declares two click callbacks, for next and trouble actions, each receiving the clicked view.
 */
package ru.cyvino;

import android.view.View;

public interface NavigationClickListener {
    void onNextClick(View view);

    void onTroubleClick(View view);
}
