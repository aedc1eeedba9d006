package mobi.fenririx.mobile.ui.common;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.ui.common.list.ListAdapter;

/**
 * Shows the rows of a list adapter as pages. The pages follow the adapter's changes: after
 * notifyDataSetChanged every page is built again at its new position. Removed pages are handed
 * back to the adapter as convertView, so their rows get rebound.
 */
public class PagerGenericAdapter extends PagerAdapter {
    private final ListAdapter source;
    private final List<View> recycledPages = new ArrayList<View>();

    public PagerGenericAdapter(ListAdapter source) {
        this.source = source;
        source.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return source.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View recycled = recycledPages.isEmpty() ? null : recycledPages.remove(recycledPages.size() - 1);
        View page = source.getView(position, recycled, container);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        recycledPages.add((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
