package ru.cyvino.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The layout manager of a RecyclerView inside a list row (a comment's strip of pictures). The row
 * wraps the strip, and LinearLayoutManager measures its children for that (auto-measure), so the
 * strip is as tall as its pictures.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
