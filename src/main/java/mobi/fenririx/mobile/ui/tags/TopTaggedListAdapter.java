/*
 * Turns a list of BCCard items into reusable grid-cell views for a paged photo grid. Each card is
 * wrapped in a TagsItem built with a cell size estimated once from the display, and getView binds
 * that item's thumbnail and position into an ItemAdapter kept on the view. Clicks on a cell go
 * through a proxy that reports this adapter and the bound position to the owner's listener.
 * setData replaces and addData appends, and both notify the list; LikeUpdated messages patch like
 * fields on matching cards in place.
 */
package mobi.fenririx.mobile.ui.tags;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.UpdateCardManager;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.valentine.R;

public final class TopTaggedListAdapter
	extends BaseAdapter
{
	public static interface OnItemClickListener
	{
		public void onItemClick(BaseAdapter listAdapter, int position);
	}


	/**
	 * Reports the position last set on the ItemAdapter in getView, so a recycled cell reports the
	 * row it currently shows.
	 */
	private final ItemAdapter.OnViewClickListener onItemClickListenerProxy = new ItemAdapter.OnViewClickListener() {

		@Override
		public void onClick(ItemAdapter adapter) {
			onItemClickListener.onItemClick(TopTaggedListAdapter.this, adapter.getPosition());
		}
	};

	private final PictureLoader pictureLoader;
	private final LayoutInflater layoutInflater;
	private final ArrayList<TagsItem> items = new ArrayList<TagsItem>();
	/**
	 * Every card with a matching id is patched, so duplicates all change; no notifyDataSetChanged
	 * is issued here.
	 */
	private final Handler<UpdateCardManager.LikeUpdated> likeUpdatedHandler = new Handler<UpdateCardManager.LikeUpdated>(UpdateCardManager.LikeUpdated.class) {
		@Override
		protected void handle(UpdateCardManager.LikeUpdated message) {
			for (TagsItem item : items) {
				BCCard card = item.feedItem;
				if (card.id.equals(message.cardId)) {
					card.userLike = message.newLikeValue;
					card.likesCount = message.newLikeCount;
				}
			}
		}
	};

	private final OnItemClickListener onItemClickListener;
	private final Context context;
	private final int suggestedSize;

	public TopTaggedListAdapter(Activity context, OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
		this.pictureLoader = PictureLoader.defaultFromActivity(context);
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;

		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Computed once and passed to every TagsItem that addData creates.
		suggestedSize = ThreeColumnsAdapter.estimateCellSize(displayMetrics);
	}

	/**
	 * Clearing first and then reusing addData means one notifyDataSetChanged covers the
	 * replacement; an empty list still notifies and leaves the grid empty.
	 */
	public void setData(List<BCCard> feedItems) {
		items.clear();
		addData(feedItems);
	}

	public void addData(List<BCCard> feedItems) {
		for (BCCard feedItem : feedItems) {
			TagsItem item = new TagsItem(context, feedItem, suggestedSize);
			items.add(item);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	/**
	 * Returns the live list, so changes made by a caller bypass notifyDataSetChanged.
	 */
	public ArrayList<TagsItem> getItems() {
		return items;
	}
	
	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so ids shift whenever setData replaces the contents.
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ItemAdapter itemAdapter;
		// A new view gets its ItemAdapter stored under adapterSocket so that a recycled view can
		// find it again in the else branch.
		if (convertView == null) {
			view = layoutInflater.inflate(R.layout.gallery_photo_item, null);

			// The ImageView sits inside the image container as its shadow_content child.
			ImageView imageView = (ImageView)view.findViewById(R.id.image).findViewById(R.id.shadow_content);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			itemAdapter = new ItemAdapter(view, pictureLoader, onItemClickListenerProxy);
			ViewTags.setTag(view, R.id.adapterSocket, itemAdapter);
		} else {
			view = convertView;
			itemAdapter = (ItemAdapter)ViewTags.getTag(view, R.id.adapterSocket);
		}

		TagsItem item = items.get(position);
		itemAdapter.setImage(item.feedItem.getThumbnail(), item.loadPictureCallable);
		// Rebinding the position on every call keeps click reports right after a view is recycled.
		itemAdapter.setPosition(position);

		return view;
	}

}
