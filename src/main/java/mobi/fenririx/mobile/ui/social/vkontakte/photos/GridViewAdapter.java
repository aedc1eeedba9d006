/*
 * Grid adapter for an album's photos. It holds one photos.ItemAdapter per photo in load order, and
 * grid positions index that list directly. Pages are appended through addData, and every item
 * shares one placeholder drawable loaded once from resources.
 */
package mobi.fenririx.mobile.ui.social.vkontakte.photos;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.model.social.vkontakte.VkontaktePhoto;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.social.common.PhotosGridAdapter;
import mobi.fenririx.valentine.R;

class GridViewAdapter extends PhotosGridAdapter {
	private final Drawable placeholder; 
	private final ArrayList<ItemAdapter> adapters = new ArrayList<ItemAdapter>();
	
	public GridViewAdapter(Context context, String albumId) {
		super(context);
		placeholder = context.getResources().getDrawable(R.drawable.picture_loading);
	}
	
	public void addData(List<VkontaktePhoto> photos) {
		for (VkontaktePhoto photo: photos) {
			ItemAdapter adapter = new ItemAdapter(photo, placeholder);
			adapters.add(adapter);
			// The grid is notified once per added photo; an empty page triggers no notification.
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the live list, so changes by the caller change the grid's contents.
	 */
	public List<ItemAdapter> viewAdapters() {
		return adapters;
	}
	
	/**
	 * Builds a new list of the photos in grid order.
	 */
	public ArrayList<VkontaktePhoto> createPhotosList() {
		ArrayList<VkontaktePhoto> photos = new ArrayList<VkontaktePhoto>();
		for (ItemAdapter adapter: adapters) {
			photos.add(adapter.getPhoto());
		}
		return photos;
	}
	
	@Override
	public int getCount() {
		return adapters.size();
	}

	@Override
	public Object getItem(int position) {
		return adapters.get(position).getPhoto();
	}

	@Override
	public long getItemId(int position) {
		// Item ids are positions, so an id is valid only for the current ordering.
		return position;
	}
	
	@Override
	protected ListItemAdapter getAdapter(int position) {
		return adapters.get(position);
	}
}
