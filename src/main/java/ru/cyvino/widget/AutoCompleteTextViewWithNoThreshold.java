package ru.cyvino.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that filters and suggests from the first character on, and shows the
 * whole list while the field is empty.
 */
public class AutoCompleteTextViewWithNoThreshold extends AutoCompleteTextView {

    public AutoCompleteTextViewWithNoThreshold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }
}
