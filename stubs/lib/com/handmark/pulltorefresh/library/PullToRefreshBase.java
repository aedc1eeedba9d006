/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (Android-PullToRefresh, in the form the app uses,
 * with a listener of the pull offset), which no registry here serves with these members. Own small version: a
 * vertical layout holding the refreshable view, with a header above it. Pulling down while the refreshable view is at
 * its top shifts the content down by half the finger's way (as this view's scrollY, reported to the
 * OnPullToRefreshScrollListener); released past the header's height it refreshes: the header stays shown and the
 * OnRefreshListener is called, until onRefreshComplete() puts it back.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    private static final float FRICTION = 2f;
    private static final float HEADER_HEIGHT_DIPS = 48f;

    public enum Mode {
        DISABLED,
        PULL_FROM_START
    }

    public enum State {
        RESET,
        PULL_TO_REFRESH,
        RELEASE_TO_REFRESH,
        REFRESHING
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnPullToRefreshScrollListener {
        void onScroll(int l, int t);
    }

    private final T refreshableView;
    private final TextView header;
    private final int headerHeight;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private State state = State.RESET;
    private OnRefreshListener<T> onRefreshListener;
    private OnPullToRefreshScrollListener onPullToRefreshScrollListener;
    private float pullStartY;
    private boolean pulling;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = Math.round(HEADER_HEIGHT_DIPS * getResources().getDisplayMetrics().density);

        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        // The header sits just above the top edge; the pull scrolls it into sight.
        headerParams.topMargin = -headerHeight;
        addView(header, headerParams);

        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context);

    /**
     * Whether the refreshable view shows its very top, so that a pull down refreshes rather than scrolls it.
     */
    protected abstract boolean isReadyForPull();

    /**
     * Called after every change of the state; the subclasses show it in their own views.
     */
    protected void onStateChanged(State state) {
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public State getState() {
        return state;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public void setOnPullToRefreshScrollListener(OnPullToRefreshScrollListener listener) {
        onPullToRefreshScrollListener = listener;
    }

    /**
     * Shows a refresh that the app started itself; the listener is not called. With doScroll the header comes into
     * sight.
     */
    public void setRefreshing(boolean doScroll) {
        if (doScroll) {
            scrollTo(0, -headerHeight);
        }
        setState(State.REFRESHING);
    }

    public void onRefreshComplete() {
        if (state == State.REFRESHING) {
            scrollTo(0, 0);
            setState(State.RESET);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || state == State.REFRESHING) {
            pulling = false;
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pullStartY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && event.getY() - pullStartY > touchSlop && isReadyForPull()) {
                    pulling = true;
                    pullStartY = event.getY();
                }
                break;
            default:
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int pull = Math.max(0, Math.round((event.getY() - pullStartY) / FRICTION));
                scrollTo(0, -pull);
                setState(pull >= headerHeight ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                if (state == State.RELEASE_TO_REFRESH) {
                    scrollTo(0, -headerHeight);
                    setState(State.REFRESHING);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                } else {
                    scrollTo(0, 0);
                    setState(State.RESET);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onPullToRefreshScrollListener != null) {
            onPullToRefreshScrollListener.onScroll(l, t);
        }
    }

    private void setState(State newState) {
        state = newState;
        switch (newState) {
            case RELEASE_TO_REFRESH:
                header.setText("Release to refresh");
                break;
            case REFRESHING:
                header.setText("Refreshing\u2026");
                break;
            default:
                header.setText("Pull to refresh");
                break;
        }
        onStateChanged(newState);
    }
}
