/*
 * Shows feed cards full-screen in a ViewPager, one page per card, and drives the like, dislike and
 * promote controls for the selected card. Cards arrive through the launching Intent in one of
 * three ways: as a list, as a single card, or as an id that LoadFeedItemTask fetches. When a tag
 * is given, reaching the last page fetches more cards for that tag. Selecting a page sets
 * feedItem, and onCurrentItemChanged then loads that card's picture and refreshes the controls.
 * Cards fetched while paging are collected and handed back as the activity result when back is
 * pressed.
 */
package mobi.fenririx.mobile.ui.feed.details;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.common.GcmIntentServiceValentine;
import mobi.fenririx.mobile.model.auth.LoggedInChanged;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.LoadFeedItemTask;
import mobi.fenririx.mobile.ui.common.PagerGenericAdapter;
import mobi.fenririx.mobile.ui.dialogs.PromoteUtils;
import mobi.fenririx.mobile.ui.feed.LoadFeedPictureTask;
import mobi.fenririx.mobile.ui.game_of_likes.GameOfLikes;
import mobi.fenririx.mobile.ui.game_of_likes.game.GameOfLikesActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.mobile.ui.tags.TopTagedLoadFeedTask;

public class FeedDetailsActivity extends FeedAndGameSharedCode {

	public static final String FILE_PATH = "file_path";
	public static final String FEED_ITEM = "feed_item";
	public static final String FEED_ITEM_ID = "feed_item_id";
	public static final String FEED_ITEMS = "feed_items";
	public static final String STARTED_FROM_NOTIFICATIONS = "notifications";
	/**
	 * Cap used by limitItems; the window it returns holds up to one more card than this value.
	 */
	public static final int MAX_FEED_ITEMS_SIZE = 40;
	
	/**
	 * Card on the selected page; null until the Intent or a load supplies one, and the refresh
	 * code skips its work while it is null.
	 */
	private BCCard feedItem;
	/**
	 * Cache path of the current card's picture, recomputed by onCurrentItemChanged.
	 */
	private String filePath;
	private FeedPagerAdapter adapter;
	/**
	 * Non-null only while a tag page load is running, so loadMore starts at most one load at a
	 * time.
	 */
	private TopTagedLoadFeedTask loadTopTagedTask;
	/**
	 * Tag from the Intent; when it is null, no further pages are ever loaded.
	 */
	private String tagId;
	/**
	 * Set once a tag load returns no cards, which stops loadMore from requesting again.
	 */
	private boolean bottomReached;
	
	private final ViewPager.OnPageChangeListener onPageChangedListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Delegates so that page changes and item removal share one refresh path.
			FeedDetailsActivity.this.onPageSelected(position);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	/**
	 * An update request replaces every page; otherwise the new cards are appended and also kept in
	 * newFeedItems for the result. Clearing loadTopTagedTask at the end, on success or error, lets
	 * loadMore start the next request.
	 */
	private final CallbackAsyncTask.Callback<List<BCCard>> loadTopTaggedTaskCallback = new CallbackAsyncTask.Callback<List<BCCard>>() {

		@Override
		public void onFinish(CallbackAsyncTask<List<BCCard>> task, List<BCCard> result, Throwable ex) {
			if (ex == null) {
				TopTagedLoadFeedTask castedTask = (TopTagedLoadFeedTask)task;
				if (castedTask.isRequestUpdate()) {
					// we were requesting the latest items
					adapter.setData(result);
				} else {
					// we were requesting some additional items
					newFeedItems.addAll(result);
					adapter.addData(result);
				}
				// An empty batch marks the end, for example a tag whose next request returned 0
				// cards.
				bottomReached = result.size() == 0;
			} else {
				Log.e(ex);
			}
			loadTopTagedTask = null;
		}
	};

	private View.OnClickListener onPhotoClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		}
	};
	
    /**
     * A card fetched by id is put in front of any existing pages and becomes the current item.
     */
    private CallbackAsyncTask.Callback<LoadFeedItemTask.Result> itemLoadedCallback = new CallbackAsyncTask.Callback<LoadFeedItemTask.Result>() {
        @Override
        public void onFinish(CallbackAsyncTask<LoadFeedItemTask.Result> task, LoadFeedItemTask.Result result, Throwable ex) {
            if (ex == null) {
                if (result != null && result.feedItem != null) {
                    feedItem = result.feedItem;
                    adapter.insertData(feedItem);
                    onCurrentItemChanged();
                }
            } else {
                Log.d(ex.getMessage());
            }
        }
    };
    
	private Handler<LoggedInChanged> loggedInChangedHandler = new Handler<LoggedInChanged>(LoggedInChanged.class) {
		@Override
		protected void handle(LoggedInChanged message) {
		}
	};

	/**
	 * Cards appended by tag paging, returned to the caller through setResult.
	 */
	private ArrayList<BCCard> newFeedItems = new ArrayList<BCCard>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Notification handling runs before the card extras are read, so it happens even when no
		// card is passed.
		handleNotifications(intent);

		feedItem = intent.getParcelableExtra(FEED_ITEM);

		filePath = intent.getStringExtra(FILE_PATH);
		String feedItemId = intent.getStringExtra(FEED_ITEM_ID);
		ArrayList<BCCard> feedItems = intent.getParcelableArrayListExtra(FEED_ITEMS);
		tagId = intent.getStringExtra("TAG");
				
		// The heart's maximum is set before its level and is one below the like cap; a cap of 7
		// gives levels 0 to 6.
		heart.setMaxLevel(getMaxLikes() - 1);
		heart.setLevel(getLikesMadeCount());
		promotePhotoButton.setOnClickListener(onPromotePhotoClickListener);
				
        // Only an id was passed, so the card is fetched and then inserted by itemLoadedCallback.
        if (feedItem == null && feedItemId != null) {
            LoadFeedItemTask task = new LoadFeedItemTask(feedItemId);
            task.execute(itemLoadedCallback);
        }
        
        adapter = new FeedPagerAdapter(this, onPhotoClickListener);
		// A passed list takes precedence over a single card; the single card is still used below
		// to pick the starting page.
		if (feedItems != null) {
			adapter.setData(feedItems);
		} else if (feedItem != null) {
			adapter.insertData(feedItem);
		}
		viewPager.setOnPageChangeListener(onPageChangedListener);

		PagerAdapter pagerAdapter = new PagerGenericAdapter(adapter);
		viewPager.setAdapter(pagerAdapter);

		// getPosition matches by photo URL and falls back to page 0 when the card is not in the
		// list.
		if (feedItem != null) {
			onCurrentItemChanged();
			viewPager.setCurrentItem(adapter.getPosition(feedItem));
		} 
	}

	private void handleNotifications(Intent intent) {
		// Only launches flagged as coming from a notification clear notifications, log the click
		// type and may show a promotion; onNewIntent also calls this for a reused instance.
		if (intent.getBooleanExtra(STARTED_FROM_NOTIFICATIONS, false)) {
			GcmIntentServiceValentine.clearAll(this);	
			
			HashMap<String, String> params = new HashMap<String,String>();
			String type = intent.getStringExtra("notifications_type");
			params.put("type", type);
			FlurryAgent.logEvent("Push Notification Clicked", params);
			
			PromoteUtils.showForEvent(this, type);
			
		}
	}

	@Override
	protected void onNewIntent(android.content.Intent intent) {
		super.onNewIntent(intent);
		handleNotifications(intent);
	}

	@Override
	public void onBackPressed() {
		// The result is set before the superclass handles back, because once the activity finishes
		// the caller's result is fixed.
		setResult();
		super.onBackPressed();

		// A notification launch may have no screen beneath it, so a back that leaves the pager (not
		// one that only closes the profile panel) also starts MainActivity on the events page.
		if (isFinishing() && getIntent().getBooleanExtra(STARTED_FROM_NOTIFICATIONS, false)) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.LAUNCHER");
			intent.setClass(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_EVENTS);
			startActivity(intent);
		}
	}
	
	/**
	 * Returns a copy of a window of at most MAX_FEED_ITEMS_SIZE + 1 cards around the card with
	 * item's id, reaching further left when few cards follow it. For 100 cards with the match at
	 * index 90: half is 20, rightHalf is min(20, 9) = 9, leftHalf is 40 - 9 = 31, and the start is
	 * 59, giving indexes 59 to 99. With a null item or no match the window starts at 0; an empty
	 * list gives an empty copy.
	 */
	public static ArrayList<BCCard> limitItems(ArrayList<BCCard> feedItems,	BCCard item) {
		int startIndex = 0;	
		
		if (item != null) {
			for (int i = 0;i < feedItems.size();i++) {
				BCCard fi = feedItems.get(i);
				if (item.id.equals(fi.id)) {
					int half = MAX_FEED_ITEMS_SIZE/2;
					int rightHalf = Math.max(0, Math.min(half, feedItems.size() - i - 1));
					int leftHalf = half + half - rightHalf;
					startIndex = Math.max(0, i - leftHalf);
					break;
				}
			}
		} 
		
		// Copying detaches the result from the source list, of which subList is only a view.
		List<BCCard> sublist = feedItems.subList(startIndex, Math.min(feedItems.size(), startIndex + MAX_FEED_ITEMS_SIZE + 1));	
		return new ArrayList<BCCard>(sublist);
	}

	@Override
	protected BCCard getCurrentItem() {
		return feedItem;
	}

	@Override
	protected String getCurrentItemFilePath() {
		return filePath;
	}

	@Override
	protected boolean isMyPhoto() {
		return isMyPhoto(feedItem);
	}
	
	@Override
	protected int getLikesMadeCount() {
		return gameOfLikes.getCount();
	}
	
	@Override
	protected void afterLikeClick() {
		onLikeUpdated();
		// The count is refreshed before checking whether any likes remain.
		if (likesToGo() <= 0) {
			onMaxLikesReached();
		}		
	}

	@Override
	protected Bitmap getCurrentItemBitmap() {
		// Picture of the visible page as its helper finds it in the loader cache; null if not
		// loaded yet.
		int currentPosition = viewPager.getCurrentItem();
		return adapter.getItemBitmap(currentPosition);
	}

	@Override
	protected void removeItem(int position) {
		adapter.removeItem(position);
		// After removal the pager may show a different card, so selection is re-run to update
		// feedItem and the controls.
		int currentPosition = viewPager.getCurrentItem();
		onPageSelected(currentPosition);
	}

	@Override
	protected void onDiscardItem() {
		// Closes the screen once the last page is gone.
		if (adapter.getCount() <= 0) {
			finish();
		}
	}	

	@Override
	protected void onCurrentItemChanged() {
		if (feedItem != null) {
			super.onCurrentItemChanged();
			Bitmap full = null;
			
			// Uses the same hash-based cache path as FeedItemHelper, so a picture saved for the
			// pager is found here.
			String pictureURLHash = "img" + feedItem.photo.hashCode();
			filePath = FileDir.cache() + "/facebook/pictures/feed/" + pictureURLHash + ".jpg";
			
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// The thumbnail is decoded to fit a square of the screen's shorter side, for example
			// 720 on a 720x1280 display.
			int minSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
			try {
				if (new File(filePath).exists()) {
					Uri uri = Uri.parse(filePath);
					full = BitmapLoader.createBitmapThumbnail(this, uri, minSide, minSide, false);
				}
			} catch (IOException e) {
			}
			
			// With no cached file or a failed decode, a download into filePath is requested from
			// the shared picture loader.
			if (full == null) {
				LoadFeedPictureTask task = new LoadFeedPictureTask(
						feedItem.photo,
						filePath,
						minSide, minSide,
						LoadFeedPictureTask.OPTIMIZE_FOR_CENTER_INSIDE);
			
				getPictureLoader().requestPhoto(feedItem.photo, task);
			}
			
			onLikeUpdated();			
			
			// Own photos hide like and dislike and offer promotion instead; other photos get the
			// reverse.
			if (isMyPhoto()) {
				heart.setVisibility(View.INVISIBLE);
				promotePhotoButton.setVisibility(View.VISIBLE);
				dislike.setVisibility(View.GONE);
			} else {
				heart.setVisibility(View.VISIBLE);
				promotePhotoButton.setVisibility(View.INVISIBLE);
				dislike.setVisibility(View.VISIBLE);
			}			
			avatarsListAdapter.setData(feedItem.likes);
		}
	}
	
	private void onPageSelected(int position) {
		// getItem returns null past the end, and onCurrentItemChanged then does nothing.
		feedItem = (BCCard)adapter.getItem(position);
		onCurrentItemChanged();
		// Paging only happens for tag feeds, and isPosNearEnd is true only on the last page.
		if (tagId != null) {
			if (isPosNearEnd(position)) {
				loadMore();
			}
		}
	}

	private void onLikeUpdated() {
		likesCount.setSelected(feedItem.userLike);
		// A count of zero hides the label instead of showing 0.
		if (feedItem.likesCount > 0) {
			likesCount.setText(Integer.toString(feedItem.likesCount));
			likesCount.setVisibility(View.VISIBLE);
		} else {
			likesCount.setText(null);
			likesCount.setVisibility(View.INVISIBLE);
		}
	}

	private void setResult() {
		Intent data = new Intent();
		
		if (newFeedItems.size() > 0) {
			// Only cards gained by paging are returned, windowed from the start because no card is
			// passed.
			data.putExtra(FEED_ITEMS, limitItems(newFeedItems, (BCCard)null));
		}
		setResult(RESULT_OK, data);
	}

	private void loadMore() {
		if(!bottomReached && loadTopTagedTask == null) {
			// The request continues after the id of the card on the last page.
			BCCard fi = (BCCard)adapter.getItem(adapter.getCount()-1);
			loadTopTagedTask = new TopTagedLoadFeedTask(tagId, fi.id);
			loadTopTagedTask.execute(loadTopTaggedTaskCallback);
		}
	}

	private boolean isPosNearEnd(int position) {
		return position == adapter.getCount() - 1;
	}
	
	@Override
	protected int getMaxLikes() {
		// The like cap starts at the game's base value and is lowered by the odds modifier until
		// the end game has been reached as many times as odds are given. For example, base 10,
		// modifier 3 and reached 1 of 2 times gives 7.
		int giveOddsThisManyTimes = gameOfLikes.getGiveOddsThisManyTimes();
		int endGameReachedThisManyTimes = gameOfLikes.endGameReachedThisManyTimes();
		int likesCapBase = gameOfLikes.getLikesFromStart();
		
		if (endGameReachedThisManyTimes < giveOddsThisManyTimes) {
			int oddsModifier = gameOfLikes.getLikesFromStartOdds();
			likesCapBase = likesCapBase - oddsModifier;
		}
		
		return likesCapBase;
		
	}
	
	/**
	 * Listen to game preferences updates 
	 */
	private Handler<GameOfLikes.PreferencesUpdated> gamePreferencesUpdatedHandler = new Handler<GameOfLikes.PreferencesUpdated>(GameOfLikes.PreferencesUpdated.class) {
		@Override
		protected void handle(GameOfLikes.PreferencesUpdated message) {
			// Keeps the heart's scale in step when the game settings change.
			heart.setMaxLevel(getMaxLikes() - 1);
		}
	};
	
	/**
	 * Listens for promote button clicked event 
	 */
	private android.view.View.OnClickListener onPromotePhotoClickListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Opens the game in from-start mode with the current card set to be reposted.
			Intent intent = new Intent(FeedDetailsActivity.this, GameOfLikesActivity.class);
			intent.putExtra("game_mode", GameOfLikesActivity.GameMode.FROM_START);
			intent.putExtra("card_to_repost", (Parcelable)feedItem);
			Activities.startActivity(FeedDetailsActivity.this, intent);
		}
	};

}
