/*
 * Lays out an adapter's cells in a fixed number of equal-width slots of a LinearLayout found in a
 * parent view. Each change or invalidation the adapter reports removes all children and builds
 * maxItemsCount new ones. Positions the adapter has get a fresh getView; the rest get blank
 * placeholder Views so every slot keeps the same width.
 */
package mobi.fenririx.mobile.ui.front.potd;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class LinearLayoutController {
    private final Context context;
    private final LinearLayout linearLayout;
    private BaseAdapter adapter;
    private final int maxItemsCount;
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        public void onChanged() {
            update();
        }

        public void onInvalidated() {
            update();
        }
    };

    public LinearLayoutController(Context context, View parent, int linearLayoutId, int maxItemsCount) {
        // Uses the application context, so placeholder views do not reference the activity passed
        // in.
        this.context = context.getApplicationContext();
        this.maxItemsCount = maxItemsCount;
        linearLayout = (LinearLayout)parent.findViewById(linearLayoutId);
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(dataSetObserver);
        update();
    }

    private void update() {
        linearLayout.removeAllViews();
        if (adapter != null) {
            for (int i = 0; i < maxItemsCount; ++i) {
                View view = createView(i);
                // Width 0 with weight 1 splits the row equally among all slots, placeholders
                // included: with three slots and one item, the item still takes a third.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                linearLayout.addView(view, layoutParams);
            }
        }
    }

    private View createView(int position) {
        View view;
        if (position < adapter.getCount()) {
            // A null convertView means every update inflates new views rather than reusing the old
            // children.
            view = adapter.getView(position, null, null);
        } else {
            view = new View(context);
        }
        return view;
    }
}
