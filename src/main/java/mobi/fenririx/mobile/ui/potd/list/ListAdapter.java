/*
 * Adapts the photo-of-the-day list for the shared grid segment, keeping its own list of PotdItem
 * built from the ListItem data it receives. setData replaces that list and addData appends to it,
 * both reading each item's data as a PotdItem. onSingleItemChanged instead expects a BCCard and
 * swaps it into the entry at that index. Each view is inflated with a ViewHolder stored in its
 * tag, and updateView binds the entry at the row position, loading the thumbnail through the
 * shared PictureLoader. Only the first three rows show a place badge and a like count.
 */
package mobi.fenririx.mobile.ui.potd.list;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.mobile.ui.common.grid.AdapterDataInterface;
import mobi.fenririx.mobile.ui.common.grid.ListItem;
import mobi.fenririx.mobile.ui.common.list.ListAdapter2;
import mobi.fenririx.mobile.ui.game_of_likes.game.GameOfLikesActivity;
import mobi.fenririx.mobile.ui.potd.PotdItem;
import mobi.fenririx.valentine.R;

class ListAdapter extends ListAdapter2 implements AdapterDataInterface {

	private final List<PotdItem> data = new ArrayList<PotdItem>();
	private final Activity activity;
	private final PictureLoader pictureLoader;
	private final int suggestedSize;
	
	public ListAdapter(Activity activity) {
		super(activity.getApplicationContext());
		this.activity = activity;
		this.pictureLoader = PictureLoader.defaultFromActivity(activity);
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		this.suggestedSize = ThreeColumnsAdapter.estimateCellSize(displayMetrics);
	}

	@Override
	public void setData(List<ListItem> items) {
		data.clear();
		for (ListItem i: items) {
			PotdItem potdItem = (PotdItem)i.getData();
			data.add(potdItem);
		}
		notifyDataSetChanged();
	}

	@Override
	public void addData(List<ListItem> items) {
		for (ListItem i: items) {
			PotdItem potdItem = (PotdItem)i.getData();
			data.add(potdItem);
		}
		notifyDataSetChanged();
	}

	@Override
	public void onSingleItemChanged(int index, ListItem item) {
		BCCard bcCard = (BCCard) item.getData();
		PotdItem potdItem = data.get(index);
		potdItem.card = bcCard;
		notifyDataSetChanged();
	}

	/**
	 * Returns one placeholder per entry so that the counts match. The placeholders carry no data,
	 * picture id or load callable.
	 */
	@Override
	public List<mobi.fenririx.mobile.ui.common.grid.ListItem> getItems() {
		List<ListItem> items = new ArrayList<ListItem>();
		for (PotdItem potdItem: data) {
			MockListItem item = new MockListItem();
			items.add(item);
		}
		return items;
	}

	@Override
	protected View createView(LayoutInflater inflater, int position, ViewGroup parent) {
		View view = inflater.inflate(R.layout.potd_list_item, parent, false);
		
		ViewHolder viewHolder = new ViewHolder(view);
		view.setTag(viewHolder);
		
		return view;
	}

	@Override
	protected void updateView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		PotdItem item = data.get(position);
		viewHolder.setData(item, position);
	}

	@Override
	public int getCount() {
		return data.size();
	}
	
	/**
	 * Rows are reused, so a holder keeps its current item and row position and compares against
	 * them before rebinding.
	 */
	private class ViewHolder {
		
		private final ImageView image;
		private final ImageView placeIcon;
		private final TextView likesCount;
		private final View metaBlock;
		private PotdItem item;
		/**
		 * -1 never matches a real position, so the first setData call always binds.
		 */
		private int place = -1;
		
		private final View.OnClickListener onViewClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (item != null) {
					Intent intent = new Intent(activity, GameOfLikesActivity.class);
					intent.putExtra("pre_insert_feed_item", (Parcelable) item.card);
					intent.putExtra("game_mode", GameOfLikesActivity.GameMode.FROM_START);
					Activities.startActivity(activity, intent);
				}
			}
		};

		/**
		 * Each holder registers this listener in its constructor and so hears about every loaded
		 * picture. The URL check ignores pictures for items the row no longer shows.
		 */
		private PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
			@Override
			public void onPictureLoaded(String url, Bitmap picture) {
				if (item != null && url.equals(item.card.getThumbnail())) {
					image.setImageBitmap(picture);
				}
			}
		};
		
		public ViewHolder(View view) {
			image = (ImageView) view.findViewById(R.id.image);
			image.setOnClickListener(onViewClickListener);
			metaBlock = view.findViewById(R.id.meta);
			placeIcon = (ImageView) view.findViewById(R.id.place);
			likesCount = (TextView) view.findViewById(R.id.likes_count);
			
			pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
		}
		
		public void setData(PotdItem item, int place) {
			// Rebinding the same item at the same place is skipped, so scrolling back over a row
			// neither clears its image nor requests it again.
			if (this.item != item || this.place != place) {
				this.item = item;
				this.place = place;

				onDataChanged();
			}
		}
		
		private void onDataChanged() {
			// A cached bitmap is shown at once. Otherwise the old image is cleared first, so a
			// reused row does not show the previous item's picture while the new one loads, scaled
			// to the estimated cell size.
			Bitmap bitmap = pictureLoader.getPicture(item.card.getThumbnail());
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			} else {
				image.setImageBitmap(null);
				image.clearAnimation();
				
				LoadPictureFromUrlCallable loadCallable = new LoadPictureFromUrlCallable(item.card.getThumbnail(), App.getHttpClient());
				loadCallable.setScaleParameters(1, suggestedSize, suggestedSize, true);
				pictureLoader.requestPhoto(item.card.getThumbnail(), loadCallable);
			}

			// place is the row position, so only rows 0 to 2 show the meta block. For example, row
			// 1 gets the two badge and row 3 hides the block. INVISIBLE keeps the space of a
			// hidden count or block in the layout.
			if (place <= 2) {
				metaBlock.setVisibility(View.VISIBLE);
				int likes = item.card.photoOfTheDayLikesCount;
				if (likes > 0) {
					likesCount.setVisibility(View.VISIBLE);
					likesCount.setText(Integer.toString(likes));
				} else {
					likesCount.setVisibility(View.INVISIBLE);
				}
				
				switch (place) {
				case 0: placeIcon.setImageResource(R.drawable.one); break;
				case 1: placeIcon.setImageResource(R.drawable.two); break;
				case 2: placeIcon.setImageResource(R.drawable.three); break;
				}
			} else {
				metaBlock.setVisibility(View.INVISIBLE);
			}
		}
	}

	private static class MockListItem implements ListItem {
		@Override
		public Callable<Bitmap> getLoadPictureCallable() {
			return null;
		}

		@Override
		public String getPictureUid() {
			return null;
		}

		@Override
		public Object getData() {
			return null;
		}
	}
}
