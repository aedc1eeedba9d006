/*
 * Wraps a list view and reports downward move events as unhandled while the list sits at its very
 * top, so the parent can use them instead. All other events are dispatched normally.
 */
package mobi.fenririx.mobile.ui.feed.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class ListViewTouchDispatcher extends RelativeLayout {

	private float lastTouchY;
	private ListView listView;
	
	public ListViewTouchDispatcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must be called before the first move event arrives.
	 */
	public void setListViewToBeControlled(ListView listView) {
		this.listView = listView;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final float y = ev.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			lastTouchY = y;
		} else if (action == MotionEvent.ACTION_MOVE) {
			float dy = y - lastTouchY;
			int firstVisibleItemIndex = listView.getFirstVisiblePosition();
			View firstVisibleItem = listView.getChildAt(0);
			// Example: first item at index 0 with its top at 0 and a finger moving down 5 px
			// returns false.
			if ((firstVisibleItemIndex == 0) && (firstVisibleItem != null) && (firstVisibleItem.getTop() == 0) && 
				(dy > 0)) {
				return false;
			}
			// Updated only for moves that are passed on, so withheld drags are measured from the
			// last passed point.
			lastTouchY = y;
		}
		
		return super.dispatchTouchEvent(ev);
	}

}
