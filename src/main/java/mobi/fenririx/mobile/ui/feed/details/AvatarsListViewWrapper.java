/*
 * Lays out an adapter's views in a plain LinearLayout, showing at most MAX_ITEMS of them.
 * setAdaper binds an adapter once, and a second call throws IllegalStateException. The registered
 * observer rebuilds the whole layout from scratch on every change or invalidation.
 */
package mobi.fenririx.mobile.ui.feed.details;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import mobi.fenririx.common.Ui;

class AvatarsListViewWrapper {

	public static final int MAX_ITEMS = 7;

	private final LinearLayout layout;
	private final int margin;

	public AvatarsListViewWrapper(int listViewId, Activity activity) {
		layout = (LinearLayout) activity.findViewById(listViewId);
		// One dp in pixels, used as the left and right margin of each child.
		margin = Ui.toPixels(activity, 1.0f);
	}

	public void setAdaper(Adapter adapter) {
		if (this.adapter != null) {
			throw new IllegalStateException();
		}
		this.adapter = adapter;
		this.adapter.registerDataSetObserver(dataSetObserver);
		onDataChanged();
	}

	private DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataChanged();
		}

		@Override
		public void onInvalidated() {
			onDataChanged();
		}
	};
	private Adapter adapter;

	private void onDataChanged() {
		layout.removeAllViews();
		if (adapter != null) {
			// use loop to add required limited count items in reverse order
			for (int i = adapter.getCount() - 1; i >= Math.max(0, adapter.getCount() - MAX_ITEMS); i--) {
				// No view is reused, so every rebuild creates new views.
				View child = adapter.getView(i, null, layout);
				// The adapter's views must already carry LinearLayout params, or this cast fails.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
				layoutParams.gravity = Gravity.CENTER;
				layoutParams.leftMargin = margin;
				layoutParams.rightMargin = margin;
				layout.addView(child);
			}
		}
	}

}
