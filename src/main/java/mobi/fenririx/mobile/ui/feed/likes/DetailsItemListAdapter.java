/*
 * Backs the likes list with one DetailItemAdapter per user, and all of them share a single
 * PictureLoader built from the activity. setData rebuilds the adapters and notifies the list. The
 * base ListAdapter then asks getAdapter for the per-row adapter and createView for new row views,
 * whose badge view gets the same loader.
 */
package mobi.fenririx.mobile.ui.feed.likes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.ui.achievements.ThreeBadgesView;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListAdapter;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.valentine.R;

class DetailsItemListAdapter extends ListAdapter {

	private List<DetailItemAdapter> adapters = new ArrayList<DetailItemAdapter>();
	private final OnItemClickListener onItemClickListener;
	private final mobi.fenririx.mobile.ui.common.PictureLoader pictureLoader;

	public interface OnItemClickListener {
		void onItemClick(final BCUser user);
	}

	public DetailsItemListAdapter(final Activity context, final OnItemClickListener onItemClickListener) {
		super(context);
		this.onItemClickListener = onItemClickListener;

		pictureLoader = PictureLoader.defaultFromActivity(context);
	}

	public void setData(final List<BCUser> itemsList) {
		// Each call replaces the whole list in the given order rather than appending to it.
		adapters.clear();

		for (BCUser user : itemsList) {
			adapters.add(new DetailItemAdapter(pictureLoader, user, onItemClickListener));
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return adapters != null ? adapters.size() : 1;
	}

	@Override
	public Object getItem(int position) {
		// Rows are reached through getAdapter, so no data object is exposed here.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they do not stay tied to a user across setData calls.
		return position;
	}

	@Override
	protected ListItemAdapter getAdapter(final int position) {
		return adapters.get(position);
	}

	@Override
	protected View createView(LayoutInflater layoutInflater, final int position, ViewGroup parent) {
		View view = layoutInflater.inflate(R.layout.likes_list_item, null);

		ThreeBadgesView threeBadgesView = (ThreeBadgesView) view.findViewById(R.id.badges);
		// The loader is set once, when the view is created, so reused views keep it.
		threeBadgesView.setPictureLoader(pictureLoader);

		return view;
	}
}
