package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for Android-PullToRefresh's PullToRefreshBase, written from the app's callers: a
 * scrollable view with a header (a footer when pulled from the end). Dragging the view past its
 * edge by PULL_DISTANCE_DP and letting go, or setRefreshing, shows the refreshing state in the
 * header and calls the OnRefreshListener; onRefreshComplete ends that state.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_FROM_START,
        PULL_FROM_END
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private static final int PULL_DISTANCE_DP = 64;

    protected final T refreshableView;
    private final LinearLayout header;
    private final ProgressBar progress;
    private final TextView label;
    private final Labels labels = new Labels();
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private boolean pulling;
    private float pullStartY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(padding, padding, padding, padding);
        header.setVisibility(GONE);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        header.addView(progress);
        label = new TextView(context);
        label.setPadding(padding, 0, 0, 0);
        label.setCompoundDrawablePadding(padding);
        header.addView(label);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    protected abstract T createRefreshableView(Context context);

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    /**
     * Enters the refreshing state, its header shown if showHeader, and calls the OnRefreshListener;
     * while already refreshing it does nothing.
     */
    public final void setRefreshing(boolean showHeader) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        if (showHeader) {
            showHeader(labels.refreshingLabel, true);
        }
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
        removeView(header);
        addView(header, mode == Mode.PULL_FROM_END ? 1 : 0);
    }

    /**
     * The stand-in draws no pull indicator beside the list, so there is nothing to hide.
     */
    public final void setShowIndicator(boolean showIndicator) {
    }

    public final void setLoadingDrawable(Drawable drawable) {
        labels.setLoadingDrawable(drawable);
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return labels;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pullStartY = event.getY();
                pulling = !refreshing && !refreshableView.canScrollVertically(mode == Mode.PULL_FROM_END ? 1 : -1);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pulling) {
                    showHeader(pulledFarEnough(event) ? labels.releaseLabel : labels.pullLabel, false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    header.setVisibility(GONE);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && pulledFarEnough(event)) {
                        setRefreshing(true);
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean pulledFarEnough(MotionEvent event) {
        float pulled = mode == Mode.PULL_FROM_END ? pullStartY - event.getY() : event.getY() - pullStartY;
        return pulled > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
    }

    private void showHeader(CharSequence text, boolean withProgress) {
        label.setText(text);
        progress.setVisibility(withProgress ? VISIBLE : GONE);
        header.setVisibility(VISIBLE);
    }

    private final class Labels implements ILoadingLayout {
        private CharSequence pullLabel = "Потяните, чтобы обновить";
        private CharSequence releaseLabel = "Отпустите, чтобы обновить";
        private CharSequence refreshingLabel = "Обновление…";

        @Override
        public void setPullLabel(CharSequence pullLabel) {
            this.pullLabel = pullLabel;
        }

        @Override
        public void setReleaseLabel(CharSequence releaseLabel) {
            this.releaseLabel = releaseLabel;
        }

        @Override
        public void setRefreshingLabel(CharSequence refreshingLabel) {
            this.refreshingLabel = refreshingLabel;
            if (refreshing) {
                label.setText(refreshingLabel);
            }
        }

        @Override
        public void setLoadingDrawable(Drawable drawable) {
            label.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }
}
