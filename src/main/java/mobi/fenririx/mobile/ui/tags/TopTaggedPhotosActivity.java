/*
 * Shows the photos for a single tag, passed in the TAG extra, as a three-column grid with a
 * load-more footer. doUpdate fetches the first page, and scrolling to the bottom fetches the next
 * page after the last card's id. The single loadTopTagedTask field keeps at most one load in
 * flight, and its callback either replaces or appends cards; an empty page stops further paging.
 * Tapping a photo opens FeedDetailsActivity for a result, and any cards it returns are appended.
 * The favorite button flips follow state at once and rolls it back if the request fails.
 */
package mobi.fenririx.mobile.ui.tags;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.FavoriteTags;
import mobi.fenririx.mobile.model.social.bcam.FollowTagTask;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.GestureDetectorLayout;
import mobi.fenririx.mobile.ui.common.LoadMoreAdapter;
import mobi.fenririx.mobile.ui.common.TagUiUtils;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.valentine.R;

public class TopTaggedPhotosActivity extends BcamDefaultActivity {
	/**
	 * Key of the intent extra carrying the tag; onItemClick also passes the tag on under the same
	 * literal key.
	 */
	public static final String TAG = "TAG";

	/**
	 * Set once a page comes back empty; onScrolledToBottom then starts no more loads.
	 */
	private boolean bottomReached;

	private TopTaggedListAdapter listAdapter;
	private LoadMoreAdapter loadMoreAdapter;

	/**
	 * Non-null while a load runs, which is what blocks doUpdate and onScrolledToBottom from
	 * starting a second one.
	 */
	private TopTagedLoadFeedTask loadTopTagedTask;
	private View progress;

	private String tag;
	private ImageView addToFavorites;
	private boolean following;
	private FavoriteTags favoriteTags;
	private GestureDetector gestureDetector;

	/**
	 * Runs whether the load succeeded or failed. On failure the list and bottomReached stay as
	 * they were, and clearing the task field still allows a retry on the next scroll.
	 */
	private final CallbackAsyncTask.Callback<List<BCCard>> loadTopTaggedTaskCallback = new CallbackAsyncTask.Callback<List<BCCard>>() {
		@Override
		public void onFinish(CallbackAsyncTask<List<BCCard>> task, List<BCCard> result, Throwable throwable) {
			loadMoreAdapter.setShowLoadMoreProgress(false);
			if (throwable == null) {
				TopTagedLoadFeedTask castedTask = (TopTagedLoadFeedTask)task;
				// A first-page task replaces the contents, while a task started with a card id
				// appends to them.
				if (castedTask.isRequestUpdate()) {
					listAdapter.setData(result);
				} else {
					listAdapter.addData(result);
				}

				bottomReached = (result.size() == 0);
			} else {
				Log.e(throwable);
			}
			loadTopTagedTask = null;
			progress.clearAnimation();
			progress.setVisibility(View.INVISIBLE);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_tagged_photos_activity);

		findViewById(R.id.backButton).setOnClickListener(onBackClickListener);


		tag = getIntent().getStringExtra(TAG);
		if (tag == null) {
			AssertDebug.fail();
			finish();
		}

		{
			int tagIconResId = new TagUiUtils().getBigIcon(tag);
			ImageView tagIcon = (ImageView)findViewById(R.id.tagIcon);
			tagIcon.setImageResource(tagIconResId);
			TextView tagText = (TextView)findViewById(R.id.tagName);
			tagText.setText(tag);
		}

		ListView list = (ListView)findViewById(R.id.list);
		listAdapter = new TopTaggedListAdapter(this, onTopTaggedItemClickListener);
		ThreeColumnsAdapter threeColumnAdapter = new ThreeColumnsAdapter(this);
		threeColumnAdapter.setSourceAdapter(listAdapter);
		loadMoreAdapter = new LoadMoreAdapter(this, threeColumnAdapter);
		list.setAdapter(loadMoreAdapter);
		list.setOnScrollListener(onListScrollListener);
		// The fade-in starts here and is cleared by the load callback when it hides the indicator.
		progress = findViewById(R.id.progress);
		{
			Animation antiBlinkFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.anti_blink_progress_fade_in);
			antiBlinkFadeInAnimation.setDuration(300);
			progress.startAnimation(antiBlinkFadeInAnimation);
		}

		addToFavorites = (ImageView)findViewById(R.id.add_to_favorites);
		addToFavorites.setOnClickListener(onAddToFavoritesClickListener);
		// The cached favorites set the icon straight away, and requestUpdate asks for fresh data;
		// tagsUpdatedHandler repaints the icon when TagsUpdated arrives.
		favoriteTags = FavoriteTags.getInstance(this);
		updateMakeFavoriteIcon();
		favoriteTags.requestUpdate();

		doUpdate();

		// Touches on this layout are also fed to a GestureDetector with double-tap and long-press
		// turned off.
		GestureDetectorLayout gestureDetectorLayout = (GestureDetectorLayout)findViewById(R.id.gesture_detector);
		gestureDetector = new GestureDetector(this, closingGestureListener);
		gestureDetector.setOnDoubleTapListener(null);
		gestureDetector.setIsLongpressEnabled(false);
		gestureDetectorLayout.setTouchListener(onTouchListener );

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 13 matches onItemClick. The details screen may send back more cards under
		// feed_items, which are appended whatever the resultCode is.
		if (requestCode == 13) {
			if (data != null) {
				if (data.hasExtra("feed_items")) {
					ArrayList<BCCard> result = data.getParcelableArrayListExtra("feed_items");
					listAdapter.addData(result);
				}				
			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void updateMakeFavoriteIcon() {
		List<String> favoriteTags = this.favoriteTags.loadCached();
		// A null cache counts as not following.
		following = favoriteTags != null && favoriteTags.contains(tag);
		addToFavorites.setSelected(following);
	}

	private void doUpdate() {
		if (loadTopTagedTask == null) {
			loadTopTagedTask = new TopTagedLoadFeedTask(tag);
			loadTopTagedTask.execute(loadTopTaggedTaskCallback);
			// The full-screen indicator appears only while the grid is empty; later pages show the
			// footer progress instead.
			if (listAdapter.getCount() <= 0) {
				progress.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private View.OnClickListener onBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finishWithAnimation();
		}
	};

	/**
	 * Unwraps the cards in display order so they can be passed to the details screen.
	 */
	private ArrayList<BCCard> getFeedItems() {
		ArrayList<TagsItem> items = listAdapter.getItems();
		ArrayList<BCCard> result = new ArrayList<BCCard>(items.size());
		for (TagsItem item : items) {
			result.add(item.feedItem);
		}
		return result;
	}

	private TopTaggedListAdapter.OnItemClickListener onTopTaggedItemClickListener = new TopTaggedListAdapter.OnItemClickListener() {

		@Override
		public void onItemClick(BaseAdapter listAdapter, int position) {
			TagsItem listItem = (TagsItem)listAdapter.getItem(position);
			BCCard feedItem = listItem.feedItem;
			String filePath = listItem.getFilePath();
			Intent intent = new Intent(TopTaggedPhotosActivity.this, FeedDetailsActivity.class);
			if (filePath != null) {
				intent.putExtra("file_path", filePath);
			}
			intent.putExtra("feed_item", (Parcelable)feedItem);
			// The whole list goes through FeedDetailsActivity.limitItems together with the tapped
			// card before it is attached.
			intent.putExtra("feed_items", FeedDetailsActivity.limitItems(getFeedItems(), feedItem));
			intent.putExtra("TAG", tag);
			Activities.startActivityForResult(TopTaggedPhotosActivity.this, intent, 13);
		}

	};

	private void onScrolledToBottom() {
		if (!bottomReached && loadTopTagedTask == null) {
			// The id of the last card serves as the cursor for the next page.
			TagsItem listItem = (TagsItem)listAdapter.getItem(listAdapter.getCount() - 1);
			BCCard feedItem = listItem.feedItem;

			loadTopTagedTask = new TopTagedLoadFeedTask(tag, feedItem.id);
			loadTopTagedTask.execute(loadTopTaggedTaskCallback);
			loadMoreAdapter.setShowLoadMoreProgress(true);
		}
	}

	private final AbsListView.OnScrollListener onListScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The bottom counts as reached when the last visible index meets the total, which
			// includes the footer row. For example, first=10, visible=5, total=15 gives 15 >= 15
			// and triggers a load.
			if (visibleItemCount > 1) {
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					onScrolledToBottom();
				}
			}
		}
	};

	private View.OnClickListener onAddToFavoritesClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Taps are ignored while a follow request is pending. The icon and FavoriteTags flip
			// before the server answers.
			if (followTagTask == null) {
				followTagTask = new FollowTagTask(
						App.getAuthStatic(),
						tag,
						!following);
				followTagTask.execute(followTagTaskCallback);
				following = !following;
				favoriteTags.updateFollowing(tag, following);
				addToFavorites.setSelected(following);
			}
		}
	};

	private FollowTagTask followTagTask;
	private CallbackAsyncTask.Callback<Void> followTagTaskCallback = new CallbackAsyncTask.Callback<Void>() {
		@Override
		public void onFinish(
				mobi.fenririx.common.async.CallbackAsyncTask<Void> task,
				Void result, Throwable throwable) {
			if (throwable != null) {
				Log.e(throwable);

				// Roll back the optimistic toggle
				FollowTagTask castedTask = (FollowTagTask)task;
				// This restores the opposite of the value the task sent. For example, a failed
				// follow (true) resets following to false.
				following = !castedTask.getFollowValue();
				favoriteTags.updateFollowing(tag, following);
				addToFavorites.setSelected(following);
			}
			followTagTask = null;
		}
	};

	/**
	 * Keeps the icon in step whenever the favorite list changes, including after the requestUpdate
	 * made in onCreate.
	 */
	private final Handler<FavoriteTags.TagsUpdated> tagsUpdatedHandler = new Handler<FavoriteTags.TagsUpdated>(FavoriteTags.TagsUpdated.class) {
		@Override
		protected void handle(FavoriteTags.TagsUpdated message) {
			updateMakeFavoriteIcon();
		};
	};

	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			// Returning false leaves the event unconsumed, so the grid and buttons still receive
			// it.
			return false;
		}
	};
	
}
