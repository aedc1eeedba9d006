/*
 * Backs a photo grid with Instagram pictures by wrapping each added picture in its own
 * ItemAdapter; that list of wrappers is the only data, so count, item and per-position adapter all
 * index the same list.
 */
package mobi.fenririx.mobile.ui.social.instagram;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.model.social.instagram.InstagramPicture;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.social.common.PhotosGridAdapter;

class GridViewAdapter extends PhotosGridAdapter {
	private final HttpClient httpClient;
	private final ArrayList<ItemAdapter> adapters = new ArrayList<ItemAdapter>();
	/**
	 * Copied into each ItemAdapter when it is created, so it must be set before addData; pictures
	 * added earlier keep whichever listener was current then.
	 */
	private ItemAdapter.OnItemClickListener onItemClickListener;

	public GridViewAdapter(Context context, HttpClient httpClient) {
		super(context);
		this.httpClient = httpClient;
	}
	
	public void setOnItemClickListener(ItemAdapter.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	
	public void addData(List<InstagramPicture> photos) {
		for (InstagramPicture picture : photos) {
			ItemAdapter adapter = new ItemAdapter(httpClient, picture);
			adapter.setOnItemClickListener(onItemClickListener);
			adapters.add(adapter);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return adapters.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the wrapped picture, not its ItemAdapter, while the item id below is just the
		// position.
		return adapters.get(position).getPhoto();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected ListItemAdapter getAdapter(int position) {
		return adapters.get(position);
	}
}
