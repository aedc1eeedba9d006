/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView (Android-PullToRefresh), which no registry
 * here serves with the members the app calls. Own small version: PullToRefreshBase around a ListView. Its list
 * always has one header row of its own, empty but for a "Refreshing" line shown while a refresh runs with the pull
 * header out of sight, so the list's adapter is always wrapped in a HeaderViewListAdapter.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private final TextView refreshingLine;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshingLine = new TextView(context);
        refreshingLine.setGravity(Gravity.CENTER);
        refreshingLine.setText("Refreshing\u2026");
        refreshingLine.setVisibility(View.GONE);
        FrameLayout row = new FrameLayout(context);
        row.addView(refreshingLine, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        getRefreshableView().addHeaderView(row, null, false);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        ListView list = new ListView(context);
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    protected boolean isReadyForPull() {
        ListView list = getRefreshableView();
        View first = list.getChildAt(0);
        return first == null || (list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop());
    }

    @Override
    protected void onStateChanged(State state) {
        refreshingLine.setVisibility(state == State.REFRESHING && getScrollY() == 0 ? View.VISIBLE : View.GONE);
    }
}
