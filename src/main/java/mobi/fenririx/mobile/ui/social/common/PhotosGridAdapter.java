/*
 * Lays out a three-column grid of square photo cells, each a third of the screen width, with
 * subclasses supplying per-position content through getAdapter. getView reuses recycled views
 * through an AdapterSocket kept as a view tag, binds the click handler, then sets padding and
 * height from the cell's row and column before plugging in the position's adapter. Clicks on a
 * cell's shadow_content reach the listener given to setOnClickListener, always with id 0.
 */
package mobi.fenririx.mobile.ui.social.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.list.AdapterSocket;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;

public abstract class PhotosGridAdapter extends BaseAdapter {

	private static final int COLUMNS = 3;

	private final LayoutInflater layoutInflater;

	private final int itemSize;
	private final int padding;
	private final int halfPadding;
	protected AdapterView.OnItemClickListener onClickListener;

	public PhotosGridAdapter(Context context) {
		layoutInflater = LayoutInflater.from(context);
		// Multiplying by 2 and dividing by 2 leaves the density, truncated to int: density 1.5
		// gives halfPadding 1 and padding 2, density 0.75 gives 0 for both.
		halfPadding = (int) (context.getResources().getDisplayMetrics().density * 2 / 2);
		padding = halfPadding * 2;

		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// Integer division: 1080 pixels gives 360 per cell, while 1081 also gives 360 and leaves
		// one pixel over.
		itemSize = screenWidth / COLUMNS;
	}

	public final View getView(final int position, View convertView, final ViewGroup parent) {

		final View view;
		final AdapterSocket adapterSocket;

		// A new view gets its socket stored in a tag so later recycling finds the same socket.
		if (convertView == null) {

			view = createView(layoutInflater);

			adapterSocket = new AdapterSocket(view);
			ViewTags.setTag(view, R.id.adapterSocket, adapterSocket);
		} else {
			view = convertView;
			adapterSocket = (AdapterSocket) ViewTags.getTag(view, R.id.adapterSocket);
		}

		final View itemView = view;

		// rebound on every call so that recycled views report their current position
		view.findViewById(R.id.shadow_content).setOnClickListener(new View.OnClickListener() {

			public void onClick(View clickedView) {
				if (onClickListener != null) {
					onClickListener.onItemClick((AdapterView) parent, itemView, position, 0);
				}
			}
		});

		// Outer edges get full padding and inner edges half, so two neighbouring cells add up to
		// one full gap; in a nine-item grid position 4 gets half on all sides, while position 0
		// gets full top and left.
		int paddingTop = ((position < 0 || position >= COLUMNS) ? halfPadding : padding);
		int paddingBottom = (position / COLUMNS == (getCount() - 1) / COLUMNS ? padding : halfPadding);
		int paddingLeft = (position % COLUMNS == 0 ? padding : halfPadding);
		int paddingRight = (position % COLUMNS == COLUMNS - 1 ? padding : halfPadding);

		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// A view inflated with a null parent has no layout params yet, so fresh AbsListView params
		// are made and both sizes set below.
		layoutParams = layoutParams != null ? layoutParams : new AbsListView.LayoutParams(0, 0);
		layoutParams.width = itemSize;

		// First and last rows carry one extra half padding vertically, so they grow by halfPadding
		// to keep the photo area the same size as in middle rows.
		if ((position >= 0 && position < COLUMNS) || (position / COLUMNS == (getCount() - 1) / COLUMNS)) {
			layoutParams.height = itemSize + halfPadding;
		} else {
			layoutParams.height = itemSize;
		}
		view.setLayoutParams(layoutParams);

		ListItemAdapter adapter = getAdapter(position);

		// Plugging the position's adapter into the reused socket refills the cell with that
		// position's content.
		adapterSocket.plugAdapter(adapter);

		return view;
	}

	private View createView(LayoutInflater layoutInflater) {
		return layoutInflater.inflate(mobi.fenririx.mobile.common.R.layout.social_photo_item, null);
	}

	protected abstract ListItemAdapter getAdapter(int position);

	public void setOnClickListener(AdapterView.OnItemClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
}
