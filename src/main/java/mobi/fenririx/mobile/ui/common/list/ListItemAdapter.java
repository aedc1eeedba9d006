package mobi.fenririx.mobile.ui.common.list;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds one item to every row view that currently shows it. A view is attached by an
 * AdapterSocket (onViewAttached, then onViewUpdate) and detached when the socket gets another
 * adapter; onLastViewDeattached runs once no view shows the item any more.
 */
public abstract class ListItemAdapter {
    private final List<View> views = new ArrayList<View>();

    void attachView(View view) {
        views.add(view);
        onViewAttached(view);
        onViewUpdate(view);
    }

    void detachView(View view) {
        if (views.remove(view) && views.isEmpty()) {
            onLastViewDeattached();
        }
    }

    /**
     * The views bound to this item now.
     */
    public Iterable<View> getViews() {
        return views;
    }

    /**
     * Runs onViewUpdate again on every bound view.
     */
    public void updateViews() {
        for (View view : new ArrayList<View>(views)) {
            onViewUpdate(view);
        }
    }

    protected void onViewAttached(View view) {
    }

    protected abstract void onViewUpdate(View view);

    protected void onLastViewDeattached() {
    }
}
