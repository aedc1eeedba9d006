/*
 * Stand-in for it.sephiroth.android.library.widget.HListView (the HListView library, in the form the app uses, with
 * setScrollTo and scrollItemToLeft), which no registry here serves. Own small version: the adapter's views side by
 * side from left to right, as many as the width shows, moved by a horizontal drag or fling. Its place is the first
 * visible position and that item's left offset, the pair that setScrollTo takes packed in one long.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

public class HListView extends AbsHListView {
    private final int touchSlop;
    private final int minimumFlingVelocity;
    private final int maximumFlingVelocity;
    private final Scroller scroller;
    private ListAdapter adapter;
    private OnScrollListener onScrollListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private int firstPosition;
    private int firstLeft;
    /** The view type of each child, in child order. */
    private final ArrayList<Integer> childTypes = new ArrayList<Integer>();
    /** Views out of sight, by view type, for the adapter to fill anew. */
    private final SparseArray<ArrayList<View>> scrap = new SparseArray<ArrayList<View>>();
    private VelocityTracker velocityTracker;
    private boolean dragging;
    private float lastX;
    private int lastFlingX;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    private final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int dx = scroller.getCurrX() - lastFlingX;
                lastFlingX = scroller.getCurrX();
                if (dx != 0 && !scrollListBy(dx)) {
                    scroller.forceFinished(true);
                }
            }
            if (scroller.isFinished()) {
                setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            } else {
                postOnAnimation(this);
            }
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new Scroller(context);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        removeAllViewsInLayout();
        childTypes.clear();
        scrap.clear();
        firstPosition = 0;
        firstLeft = 0;
        requestLayout();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
        reportScroll();
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return firstPosition + getChildCount() - 1;
    }

    /**
     * Always null here, because this list keeps no selection at all; the library's list, like
     * ListView, gives the selected child when an item is selected.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Only moves the item to the left edge and marks nothing as selected; the library's list, like
     * ListView, also records the item as the selection when not in touch mode.
     */
    @Override
    public void setSelection(int position) {
        scrollItemToLeft(position);
    }

    /**
     * Shows the item at position at the left edge (or as near as the end of the list lets it).
     */
    public void scrollItemToLeft(int position) {
        setScrollTo((long) position << 32);
    }

    /**
     * Goes to a place packed as the first visible position in the high 32 bits and its left offset in the low 32.
     */
    public void setScrollTo(long packedPositionAndOffset) {
        scroller.forceFinished(true);
        firstPosition = (int) (packedPositionAndOffset >> 32);
        firstLeft = (int) packedPositionAndOffset;
        requestLayout();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Not told its height, the list is as high as its first item.
        if (heightMode != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
            View child = obtainView(0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int itemHeight = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            putScrap(adapter.getItemViewType(0), child);
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(height, itemHeight) : itemHeight;
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        fill();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                // A touch during a fling stops it and takes the list over.
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(event.getX());
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    /**
     * No tap or long press on an item ever reaches performItemClick or a long-click listener here,
     * so an OnItemClickListener set on this list is never called; the library's list reports taps
     * on its items that way.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(event.getX());
                if (dragging) {
                    int dx = Math.round(event.getX() - lastX);
                    lastX += dx;
                    scrollListBy(dx);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                int velocity = Math.round(velocityTracker.getXVelocity());
                velocityTracker.recycle();
                velocityTracker = null;
                if (dragging && event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(velocity) > minimumFlingVelocity) {
                    lastFlingX = 0;
                    scroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                    setScrollState(OnScrollListener.SCROLL_STATE_FLING);
                    postOnAnimation(flingRunnable);
                } else {
                    setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                }
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    private void startDragIfMoved(float x) {
        if (!dragging && Math.abs(x - lastX) > touchSlop) {
            dragging = true;
            lastX = x;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        }
    }

    /**
     * Moves the items by dx pixels (right when positive), no further than the ends of the list; false when they
     * could not move at all.
     */
    private boolean scrollListBy(int dx) {
        int count = getChildCount();
        if (count == 0) {
            return false;
        }
        View first = getChildAt(0);
        View last = getChildAt(count - 1);
        if (dx > 0 && firstPosition == 0) {
            dx = Math.min(dx, -first.getLeft());
        }
        if (dx < 0 && firstPosition + count >= adapter.getCount()) {
            dx = Math.max(dx, Math.min(0, getWidth() - last.getRight()));
        }
        if (dx == 0) {
            return false;
        }
        firstLeft += dx;
        if (first.getLeft() + dx > 0 || first.getRight() + dx <= 0 || last.getRight() + dx < getWidth()
                || last.getLeft() + dx >= getWidth()) {
            // Items come into sight or leave it.
            fill();
        } else {
            for (int i = 0; i < count; i++) {
                getChildAt(i).offsetLeftAndRight(dx);
            }
            invalidate();
            reportScroll();
        }
        return true;
    }

    /**
     * Lays out the items in sight from the first visible position and its left offset, first moving that place so
     * that no gap shows before the first item or after the last.
     */
    private void fill() {
        recycleChildren();
        int count = adapter == null ? 0 : adapter.getCount();
        int width = getWidth();
        if (count == 0) {
            firstPosition = 0;
            firstLeft = 0;
            reportScroll();
            return;
        }
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight() - getPaddingTop() - getPaddingBottom(),
                MeasureSpec.EXACTLY);
        firstPosition = Math.max(0, Math.min(firstPosition, count - 1));
        for (int pass = 0; pass < 2; pass++) {
            while (firstLeft > 0 && firstPosition > 0) {
                firstPosition--;
                View child = obtainView(firstPosition, heightSpec);
                firstLeft -= child.getMeasuredWidth();
                putScrap(adapter.getItemViewType(firstPosition), child);
            }
            firstLeft = Math.min(firstLeft, 0);
            int right = firstLeft;
            int position = firstPosition;
            while (right < width && position < count) {
                View child = obtainView(position, heightSpec);
                int type = adapter.getItemViewType(position);
                int left = right;
                right += child.getMeasuredWidth();
                if (right <= 0 && position < count - 1) {
                    putScrap(type, child);
                    firstPosition = position + 1;
                    firstLeft = right;
                } else {
                    addViewInLayout(child, -1, child.getLayoutParams(), true);
                    childTypes.add(type);
                    child.layout(left, getPaddingTop(), right, getPaddingTop() + child.getMeasuredHeight());
                }
                position++;
            }
            if (right >= width || pass == 1 || (firstPosition == 0 && firstLeft == 0)) {
                break;
            }
            // The last item ends short of the right edge: move everything right and lay out again.
            firstLeft += width - right;
            recycleChildren();
        }
        invalidate();
        reportScroll();
    }

    private View obtainView(int position, int heightSpec) {
        int type = adapter.getItemViewType(position);
        ArrayList<View> views = type < 0 ? null : scrap.get(type);
        View convertView = views == null || views.isEmpty() ? null : views.remove(views.size() - 1);
        View child = adapter.getView(position, convertView, this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
            child.setLayoutParams(params);
        }
        child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
                getChildMeasureSpec(heightSpec, 0, params.height));
        return child;
    }

    private void putScrap(int type, View view) {
        if (type < 0) {
            return;
        }
        ArrayList<View> views = scrap.get(type);
        if (views == null) {
            views = new ArrayList<View>();
            scrap.put(type, views);
        }
        views.add(view);
    }

    private void recycleChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            putScrap(childTypes.get(i), getChildAt(i));
        }
        removeAllViewsInLayout();
        childTypes.clear();
    }

    private void setScrollState(int state) {
        if (state != scrollState) {
            scrollState = state;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    private void reportScroll() {
        if (onScrollListener != null) {
            onScrollListener.onScroll(this, firstPosition, getChildCount(), adapter == null ? 0 : adapter.getCount());
        }
    }
}
