/*
 * Shows a user's photo cards as a list of square rows as wide as the screen, with one
 * FeedItemAdapter per BCCard kept in adapters in display order. setData replaces the rows, addData
 * appends them and insertData puts one card at the top, and each calls notifyDataSetChanged so the
 * list redraws. All rows share one PictureLoader, one TagUiUtils, the click listener and the
 * square size. A tap opens FeedDetailsActivity with the tapped card and the cards rebuilt from the
 * rows in their current order.
 */
package mobi.fenririx.mobile.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.TagUiUtils;
import mobi.fenririx.mobile.ui.common.list.ListAdapter;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.valentine.R;

public class UserPhotosListAdapter extends ListAdapter{
	
	private OnItemClickListener onItemClickListener = new OnItemClickListener(){

		// Builds the details intent. file_path is added only when the row has a local file path,
		// and feed_items comes from getFeedItems, so it follows the current row order. The cast of
		// context to Activity holds because the constructor only accepts an Activity.
		@Override
		public void onItemClick(BCCard card, String filePath) {
			FlurryAgent.logEvent("BC profile photo open");
			Intent intent = new Intent(context, FeedDetailsActivity.class);
			if (filePath != null) {
				intent.putExtra("file_path", filePath);
			}
			intent.putExtra("feed_item", (Parcelable) card);
			intent.putExtra("feed_items", FeedDetailsActivity.limitItems(getFeedItems(), card));
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
		}
		
	};
	
	private List<FeedItemAdapter> adapters = new ArrayList<FeedItemAdapter>();
	private final Context context;
	private final PictureLoader pictureLoader;
	private final TagUiUtils tagUiUtils = new TagUiUtils();
	private final int height;

	public UserPhotosListAdapter(Activity activity){
		super(activity);
		this.context = activity;
		this.pictureLoader = PictureLoader.defaultFromActivity(activity);
		// Row photos are square, with each side equal to the screen width. For example, a screen
		// 1080 px wide gives 1080 x 1080 photo views.
		int width = activity.getResources().getDisplayMetrics().widthPixels; 
		height = width;	
	}

	@Override
	public int getCount() {
		return adapters != null ? adapters.size() : 0;
	}


	@Override
	public Object getItem(int location) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void insertData(BCCard feedItem) {
		FeedItemAdapter adapter = new FeedItemAdapter(pictureLoader, feedItem, onItemClickListener, height, tagUiUtils);
		// Index 0 puts the new card above all existing rows.
		adapters.add(0, adapter);
		notifyDataSetChanged();
	}
	
	public void addData(List<BCCard> feedItems) {
		if (feedItems != null){
			for (BCCard feedItem : feedItems) {
				FeedItemAdapter adapter = new FeedItemAdapter(pictureLoader, feedItem, onItemClickListener, height, tagUiUtils);
				adapters.add(adapter);
			}
			notifyDataSetChanged();
		}
	}

	public void setData(List<BCCard> feedItems) {
		adapters.clear();
		if (feedItems != null) {
			for (BCCard feedItem : feedItems) {
				FeedItemAdapter adapter = new FeedItemAdapter(pictureLoader, feedItem, onItemClickListener, height, tagUiUtils);
				adapters.add(adapter);
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	protected ListItemAdapter getAdapter(int position) {
		return adapters.get(position);
	}

	@Override
	protected View createView(LayoutInflater inflater, int position, ViewGroup parent) {
		View view = inflater.inflate(R.layout.feed_item, null);
		View photoView = view.findViewById(R.id.itemPhoto);
		ViewGroup.LayoutParams params = photoView.getLayoutParams();
		params.width = height;
		params.height = height;
		// Applies the square size to the itemPhoto view of each newly inflated row.
		photoView.setLayoutParams(params);
		return view;
	}
	
    /**
     * Collects the card from each row adapter in list order. With no rows it returns an empty
     * ArrayList.
     */
    protected ArrayList<BCCard> getFeedItems() {
        ArrayList<BCCard> items = new ArrayList<BCCard>();
        for (FeedItemAdapter adapter : adapters) {
            items.add(adapter.getItem());
        }
        return items;
    }

    public interface OnItemClickListener{
		void onItemClick(BCCard card, String filePath);
	}
}
