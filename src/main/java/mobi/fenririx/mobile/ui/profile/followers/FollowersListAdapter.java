/*
 * Holds one DetailItemAdapter per user and lets the base ListAdapter bind rows through getAdapter.
 * All rows share a single PictureLoader created here, which is also given to each row's badge
 * view. setShowFollowButton must be called before setData, because the flag is copied into each
 * row only when the rows are built.
 */
package mobi.fenririx.mobile.ui.profile.followers;

import android.content.Context;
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

class FollowersListAdapter extends ListAdapter{

	private List<DetailItemAdapter> adapters = new ArrayList<DetailItemAdapter>();
	private final PictureLoader pictureLoader;
	private final OnItemClickListener onItemClickListener;
	private boolean showFollowButton;

	public FollowersListAdapter(Context context, OnItemClickListener onItemClickListener) {
		super(context);
		this.onItemClickListener = onItemClickListener;
		this.pictureLoader = new PictureLoader(context, 16, 1);
	}


	public void setData(List<BCUser> itemsList) {
		// Previous rows are dropped first, and the new rows keep the given order. itemsList must
		// not be null, because the loop dereferences it.
		adapters.clear();
		for (BCUser user : itemsList) {
			DetailItemAdapter adapter = new DetailItemAdapter(pictureLoader, user, onItemClickListener);
			adapter.setShowFollowButton(showFollowButton);
			adapters.add(adapter);
		}
		notifyDataSetChanged();
	}
	
	public void setShowFollowButton(boolean showFollowButton){
		this.showFollowButton = showFollowButton;
	}

	@Override
	public int getCount() {
		return adapters != null ? adapters.size() : 1;
	}

	@Override
	public Object getItem(int location) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected View createView(LayoutInflater inflater, int position, ViewGroup parent) {
		View view = inflater.inflate(R.layout.followers_list_item, null);
		ThreeBadgesView badgesView = (ThreeBadgesView)view.findViewById(R.id.badges);
		// Each badge view gets the same loader the rows use for avatars.
		badgesView.setPictureLoader(pictureLoader);
		return view;
	}

	@Override
	protected ListItemAdapter getAdapter(int position) {
		return adapters.get(position);
	}
	
	public interface OnItemClickListener {
		void onItemClick(BCUser user);
	}
}
