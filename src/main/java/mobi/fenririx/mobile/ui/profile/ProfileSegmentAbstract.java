/*
 * Shows a user's profile as a header (name, avatar, four counters, up to three badges, a settings
 * or follow button) above a pull-to-refresh list whose adapter is rebuilt for one of four modes:
 * list, grid, tags or achievements. Subclasses supply the user, its id, the avatar and name click
 * actions and the profile reload, while this class loads the photo feed and the achievements.
 * refreshUserData starts a first-page feed task and an achievements task, and their callbacks fill
 * feedItems and userAchievements and push them into whichever adapter the current mode built.
 * Scrolling to the end fetches further pages through nextUrl. The two task fields double as
 * in-flight markers, so a new task of a kind starts only while its field is null, and most methods
 * return early until the view exists.
 */
package mobi.fenririx.mobile.ui.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.common.ui.CircleDrawable;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.FollowUserTask;
import mobi.fenririx.mobile.model.social.bcam.UpdateCardManager;
import mobi.fenririx.mobile.model.social.bcam.UserAchievement;
import mobi.fenririx.mobile.ui.achievements.AchievementDetailDialog;
import mobi.fenririx.mobile.ui.achievements.AchievementsListAdapter;
import mobi.fenririx.mobile.ui.achievements.ThreeBadgesView;
import mobi.fenririx.mobile.ui.achievements.data.GetUserAchievementsTask;
import mobi.fenririx.mobile.ui.achievements.data.UpdateAchievementsServce;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.GridAdapter;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.common.ui.RadioButtonController;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.mobile.ui.common.list.OnItemClickListener;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;
import mobi.fenririx.mobile.ui.profile.followers.FollowersListActivity;
import mobi.fenririx.mobile.ui.profile.likes.UserLikesActivity;
import mobi.fenririx.mobile.ui.tags.FeedTagLineAdapter;
import mobi.fenririx.valentine.R;

public abstract class ProfileSegmentAbstract extends UiSegment {
	/**
	 * The mode constants are positions in galleryModes and keys in the radio-button map built in
	 * onViewCreated, so their values must stay 0 to 3 in this order.
	 */
	public static final int GALLERY_MODE_LIST = 0;
	public static final int GALLERY_MODE_GRID = 1;
	public static final int GALLERY_MODE_TAGS = 2;
	public static final int GALLERY_MODE_ACHIEVEMENTS = 3;
	
	/**
	 * Key for a mode constant, read from new-intent extras or saved state; an absent key or -1
	 * leaves the mode unchanged.
	 */
	public static String EXTRA_SHOW_TAB = "mobi.fenririx.mobile.ui.profile.ProfileOfOwnerSegment.extra_show_tab"; 
	private static final String[] galleryModes = {"List", "Grid", "Tags", "Achievements"};

	private PictureLoader pictureLoader;
	
	/**
	 * Ignores any picture whose URL is not the current user's pic, so a late result for another
	 * image or an earlier user cannot replace the avatar; a match is faded in over 250 ms.
	 */
	private PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
		@Override
		public void onPictureLoaded(String imageUrl, Bitmap bitmap) {
			BCUser user = getUser();
			if (user != null && imageUrl.equals(user.pic)) {
				setAvatarBitmap(bitmap);
	
				Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
				animation.setDuration(250);
				avatar.startAnimation(animation);
			}
		}
	};
	
	private PullToRefreshListView pullToRefresh;
	private ListView listView;
	private View header;
	private TextView userName;
	private ImageView avatar;
	private View progress;
	private ImageView topRightButton;
	private ThreeBadgesView threeBadgesView;
	private RadioButtonController viewModeController;

	/**
	 * Non-null exactly while a feed request started here is pending; refresh, load-more and
	 * onScrolledToBottom all check it to avoid overlapping requests.
	 */
	private LoadUserFeedTask loadUserFeedTask;
	/**
	 * URL of the next feed page from the last result; null before any load or when no more pages
	 * exist, which stops load-more.
	 */
	private String nextUrl;
	
	/**
	 * A refresh task replaces feedItems, while a load-more task appends to them. nextUrl is taken
	 * even when photoFeed is null. On failure both items and nextUrl stay as they were.
	 */
	private CallbackAsyncTask.Callback<LoadUserFeedTask.Result> loadUserFeedTaskCallback = new CallbackAsyncTask.Callback<LoadUserFeedTask.Result>() {
		@Override
		public void onFinish(CallbackAsyncTask<LoadUserFeedTask.Result> task, LoadUserFeedTask.Result result, Throwable throwable) {
			// Cleared before updateProgress so the spinner and pull indicator no longer count this
			// load as running.
			loadUserFeedTask = null;
			updateProgress();
			
			if (throwable == null) {
				if (result.photoFeed != null) {
					boolean isLoadMoreTask = ((LoadUserFeedTask)task).isLoadMoreTask();
					if (!isLoadMoreTask) {
						feedItems.clear();
					}
					feedItems.addAll(result.photoFeed);
				}

				nextUrl = result.nextPageUrl;
				onFeedItemsUpdated();
			} else {
				Log.e(throwable);
			}
		}
	};
	
	private final RadioButtonController.OnItemSelectedListener onViewModeChangedListener = new RadioButtonController.OnItemSelectedListener() {
		@Override
		public void onItemSelected(int position, View radioButton) {
			// position equals a mode constant because the controller was built with the constants
			// as keys.
			setListMode(position);
			Log.toFlurry("Profile feed mode", "mode", galleryModes[position]);
		}
	};
	
	private View.OnClickListener likesButtonListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			String userId = getUserId();
			if (userId != null) {
				Intent launchActivityIntent = new Intent(getActivity(), UserLikesActivity.class);
				launchActivityIntent.putExtra(UserLikesActivity.EXTRA_USER_ID, userId);
				Activities.startActivity(getActivity(), launchActivityIntent);
			}
		}
	};
	
	private View.OnClickListener followersButtonListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			BCUser user = getUser();
			if (user != null) {
				Intent launchActivityIntent = new Intent(getActivity(), FollowersListActivity.class);
				launchActivityIntent.putExtra(FollowersListActivity.EXTRA_USER_ID, user.uid);
				launchActivityIntent.putExtra(FollowersListActivity.EXTRA_MODE, FollowersListActivity.MODE_FOLLOWERS);
				Activities.startActivity(getActivity(), launchActivityIntent);
			}
		}
	};
	
	private View.OnClickListener followingsButtonListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            BCUser user = getUser();
            if (user != null) {
                Intent launchActivityIntent = new Intent(getActivity(), FollowersListActivity.class);
                launchActivityIntent.putExtra(FollowersListActivity.EXTRA_USER_ID, user.uid);
                launchActivityIntent.putExtra(FollowersListActivity.EXTRA_MODE, FollowersListActivity.MODE_FOLLOWINGS);
                Activities.startActivity(getActivity(), launchActivityIntent);
            }
        }
    };
	
	private final AbsListView.OnScrollListener onListScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) { }
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Fires once the last visible row reaches the last item, e.g. first 7 plus 3 visible
			// of 10 total gives 10 >= 10. A single visible row never triggers. It fires on every
			// scroll event at the end, so onScrolledToBottom guards against repeats.
			if (visibleItemCount > 1 && firstVisibleItem + visibleItemCount >= totalItemCount) {
				onScrolledToBottom();
			}
		}
	};
	
	/**
	 * Positive button of the offline dialog in refreshUserData: opens the system wireless
	 * settings.
	 */
	private DialogInterface.OnClickListener onConfirmOpenSettingsListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			getActivity().startActivity(intent);
			dialog.dismiss();
		}
	};
	
	private boolean pullToRefreshEnabled = true;
	 
	/**
	 * Must be called before the view is created, because onViewCreated reads the flag only once
	 * when setting the pull mode; later calls throw.
	 */
	public void setNoPullToRefreshMode() {
		if (getView() != null) {
			throw new RuntimeException("Set this before view is created");
		}
		
		pullToRefreshEnabled = false;
	}
	
	private PullToRefreshBase.OnRefreshListener<ListView> onPullToRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			refreshUserData();
		}
	};
	
	private final View.OnClickListener onUserNameClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onUserNameClick();
		}
	};
	
	private final View.OnClickListener onAvatarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onAvatarClick();
		}
	};
	

	/**
	 * Cell-level adapter of the three photo modes; in grid mode it is the inner
	 * UserPhotosGridAdapter rather than the ThreeColumnsAdapter on the list. Null in achievements
	 * mode.
	 */
	private BaseAdapter userPhotosAdapter;
	/**
	 * Non-null only while achievements mode is shown; pause and resume and achievement updates
	 * skip it when null.
	 */
	private AchievementsListAdapter achievementsListAdapter;
	private List<UserAchievement> userAchievements;
	private GetUserAchievementsTask getUserAchievementsTask;
	
	/**
	 * isUpdatingUserData tells updateProgress whether the subclass profile reload is still
	 * pending; doRefreshUserProfile starts that reload on every online refresh.
	 */
	protected abstract boolean isUpdatingUserData();
	protected abstract void onAvatarClick();
	protected abstract void onUserNameClick();
	protected abstract BCUser getUser();
	protected abstract String getUserId();
	protected abstract void doRefreshUserProfile();
	
	private CallbackAsyncTask.Callback<List<UserAchievement>> getUserAchievementsTaskCallback = new CallbackAsyncTask.Callback<List<UserAchievement>>() {
		@Override
		public void onFinish(CallbackAsyncTask<List<UserAchievement>> task, List<UserAchievement> result, Throwable throwable) {
			// A failure is logged and the existing achievements are kept.
			getUserAchievementsTask = null;
			updateProgress();
			
			if (throwable == null) {
				// The result replaces the whole list and reaches the adapter only when
				// achievements mode is showing; otherwise updateList uses it later.
				userAchievements = result;
				onUserAchievementsUpdated();
			} else {
				Log.e(throwable);
			}
		}
	};

	private OnItemClickListener onAchievementClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(Object i) {
			// AchievementsListAdapter reports its rows as Item objects, so the cast holds for
			// clicks from that adapter.
			AchievementsListAdapter.Item item = (AchievementsListAdapter.Item) i;
			
			AchievementDetailDialog detailDialog = new AchievementDetailDialog(getActivity());
			detailDialog.setData(item.achievement, item.badge, item.active);
			detailDialog.show();
		}
	};
	
	private final Handler<UpdateCardManager.LikeUpdated> likeUpdatedHandler = new Handler<UpdateCardManager.LikeUpdated>(UpdateCardManager.LikeUpdated.class) {
		protected void handle(UpdateCardManager.LikeUpdated message) {
			// A card's fields change, and the adapters are refreshed, only when the like value
			// actually differs, so repeated messages for the same change do nothing.
			for (BCCard item : feedItems) {
				if (item.id.equals(message.cardId)) {
					if (item.userLike != message.newLikeValue) {
						item.userLike = message.newLikeValue;
						item.likesCount = message.newLikeCount;
						onFeedItemsUpdated();
					}
				}
			}
		}
	};
	
	/**
	 * The owner gets the settings screen; for anyone else the button toggles follow. The icon
	 * state and relationTo change at once, without waiting for the request result.
	 */
	private View.OnClickListener onTopRightButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isOwnersProfile()) {
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
			} else {
				BCUser user = getUser();
				if (user != null) {
					// Any relation other than R_FOLLOWED, including null, takes the follow branch.
					if (user.relationTo == BCUser.Relation.R_FOLLOWED) {
						FollowUserTask followingTask = new FollowUserTask(user.uid, FollowUserTask.RelationAction.RELATION_UNFOLLOW, App.getAuthStatic(), App.getHttpClient());
						followingTask.execute(followCallback);
						topRightButton.setSelected(false);
						user.relationTo = BCUser.Relation.R_NONE;
					} else {
						FollowUserTask followingTask = new FollowUserTask(user.uid, FollowUserTask.RelationAction.RELATION_FOLLOW, App.getAuthStatic(), App.getHttpClient());
						followingTask.execute(followCallback);
						topRightButton.setSelected(true);
						user.relationTo = BCUser.Relation.R_FOLLOWED;
					}
				}
			}
		}
	};
	
	private CallbackAsyncTask.Callback<Integer> followCallback = new CallbackAsyncTask.Callback<Integer>() {
		@Override
		public void onFinish(CallbackAsyncTask<Integer> task, Integer result, Throwable throwable) {
			if (throwable != null) {
				Log.d(throwable);
			}
		}};


	/**
	 * The one list handed to each photo adapter through setData; the feed callback and
	 * onUserChanged change it in place.
	 */
	private final ArrayList<BCCard> feedItems = new ArrayList<BCCard>();
	
	/**
	 * -1 until setListMode first runs. startMode is the mode applied in onViewCreated, default
	 * grid, and setTabFromIntent overwrites it when a tab arrives before the view exists.
	 */
	private int currentMode = -1;
	private int startMode = GALLERY_MODE_GRID;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Mode and list position are saved only while the view exists, since listView is unset
		// before that.
		if (getView() != null) {
			outState.putInt(EXTRA_SHOW_TAB, currentMode);
			saveListPosition(listView, outState);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// setTabFromIntent either switches the mode now or stores it in startMode for
		// onViewCreated.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(EXTRA_SHOW_TAB)) {
				setTabFromIntent(savedInstanceState);
			}
			super.onRestoreInstanceState(savedInstanceState);
		}
	}
	
	public ListView getListView() {
		return listView;
	}
	
	@Override
	protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.profile_segment, null);
		
		return view;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		// The listener is added before threeBadgesView and the achievements adapter receive this
		// loader, so avatar results are handled from the start.
		pictureLoader = PictureLoader.defaultFromActivity(getActivity());
		pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
		
		pullToRefresh = (PullToRefreshListView)view.findViewById(R.id.profile_pullToRefresh);
		pullToRefresh.setOnRefreshListener(onPullToRefreshListener);
		
		listView = pullToRefresh.getRefreshableView();
		
		//restore pull to refresh state
		if (!pullToRefreshEnabled) {
			pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
		}
		
		listView.setOnScrollListener(onListScrollListener);
		
		// Added before any adapter is set in setListMode below; older ListView versions need
		// headers to be added before setAdapter.
		header = createHeader(context);
		listView.addHeaderView(header);
		
		userName = (TextView)view.findViewById(R.id.userName);
		userName.setOnClickListener(onUserNameClickListener);

		avatar = (ImageView)view.findViewById(R.id.avatar);
		avatar.setOnClickListener(onAvatarClickListener);
		
		View likesButton = view.findViewById(R.id.likes_button);
		likesButton.setOnClickListener(likesButtonListener);
		
		View followersButton = view.findViewById(R.id.followers_button);
		followersButton.setOnClickListener(followersButtonListener);
		
	    View followingsButton = view.findViewById(R.id.followings_button);
        followingsButton.setOnClickListener(followingsButtonListener);
		
		progress = view.findViewById(R.id.progress);
		
		topRightButton = (ImageView)view.findViewById(R.id.top_right_button);
		topRightButton.setOnClickListener(onTopRightButtonClickListener);
		
		threeBadgesView = (ThreeBadgesView)view.findViewById(R.id.badges);
		threeBadgesView.setPictureLoader(pictureLoader);
		
		// Maps each mode constant to its radio button, so the controller's positions and
		// setSelection use the same numbers as currentMode.
		SparseIntArray modeIdToButtonMap = new SparseIntArray();
		modeIdToButtonMap.put(GALLERY_MODE_GRID, R.id.grid_mode);
		modeIdToButtonMap.put(GALLERY_MODE_LIST, R.id.list_mode);
		modeIdToButtonMap.put(GALLERY_MODE_TAGS, R.id.tags_mode);
		modeIdToButtonMap.put(GALLERY_MODE_ACHIEVEMENTS, R.id.achievements_mode);
		viewModeController = new RadioButtonController(view, R.id.mode_selector, modeIdToButtonMap);
		viewModeController.setOnItemSelectedListener(onViewModeChangedListener);
		
		// currentMode is still -1 on a fresh segment, so this call builds the first adapter. It
		// needs viewModeController, which is created just above.
		setListMode(startMode);
		onUserUpdated();
		
		// Runs last, after the header views are bound, so the task callbacks and updateProgress
		// find their views.
		refreshUserData();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		
		// Reloads only if no feed item was ever loaded, for example after an offline start.
		if (feedItems.size() < 1) {
			refreshUserData();
		}
	}

	@Override
	public void onPause() {
		// Abandons the pending feed task and clears the field, so a later refresh can start a new
		// one; the achievements task is left running.
		if (loadUserFeedTask != null) {
			loadUserFeedTask.abandon();
			loadUserFeedTask = null;
		}
		if (achievementsListAdapter != null) {
			achievementsListAdapter.pauseAnimations();
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (achievementsListAdapter != null) {
			achievementsListAdapter.resumeAnimations();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setTabFromIntent(intent.getExtras());
	}
	
	private void setTabFromIntent(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		// Expects one of the four mode constants. Before the view exists the value is only
		// remembered; afterwards it is applied at once.
		int tabId = bundle.getInt(EXTRA_SHOW_TAB, -1);
		if (tabId != -1) {
			if (getView() != null) {
				setListMode(tabId);
			} else {
				startMode = tabId;
			}
		}
	}

	
	@SuppressWarnings("unchecked")
	protected void updateList() {
		switch (currentMode) {
		case GALLERY_MODE_LIST:
			achievementsListAdapter = null;
			userPhotosAdapter = new UserPhotosListAdapter(getActivity()); 
			((UserPhotosListAdapter) userPhotosAdapter).setData(feedItems);
			listView.setAdapter(userPhotosAdapter);
			break;

		case GALLERY_MODE_GRID:
		{
			achievementsListAdapter = null;
			
			ThreeColumnsAdapter gridAdapter = new ThreeColumnsAdapter(getActivity());
			// Cell size estimated from screen metrics, so the grid requests pictures near the size
			// they are drawn at.
			int itemSize = ThreeColumnsAdapter.estimateCellSize(getActivity().getResources().getDisplayMetrics());
			UserPhotosGridAdapter cellAdapter = new UserPhotosGridAdapter(getActivity());

			cellAdapter.setEstimatedPictureSize(itemSize);
			cellAdapter.setData(feedItems);
			gridAdapter.setSourceAdapter(cellAdapter);
			
			listView.setAdapter(gridAdapter);
			this.userPhotosAdapter = cellAdapter;
			break;
		}

		case GALLERY_MODE_TAGS:
		{
			achievementsListAdapter = null;
			int itemSize = ThreeColumnsAdapter.estimateCellSize(getActivity().getResources().getDisplayMetrics());
			FeedTagLineAdapter tagsFeedAdapter = new FeedTagLineAdapter(getActivity(), null, feedItems, itemSize);
			listView.setAdapter(tagsFeedAdapter);
			this.userPhotosAdapter = tagsFeedAdapter;
			
			break;
		}
			
		case GALLERY_MODE_ACHIEVEMENTS:
		{
			// Achievements use a three-column GridAdapter whose cell height is 85 passed through
			// Ui.toPixels, with click handling for the detail dialog.
			userPhotosAdapter = null;
			GridAdapter threeCellAdapter = new GridAdapter(getActivity(), ThreeColumnsAdapter.COLUMNS);
			threeCellAdapter.setCellHeight(Ui.toPixels(getActivity(), 85));

			achievementsListAdapter = new AchievementsListAdapter(getActivity());
			achievementsListAdapter.setPictureLoader(pictureLoader);
			achievementsListAdapter.setUserAchievements(userAchievements);
			achievementsListAdapter.setOnItemClickListener(onAchievementClickListener);
			threeCellAdapter.setSourceAdapter(achievementsListAdapter);
			listView.setAdapter(threeCellAdapter);

			break;
		}
		}
	}
	
	protected void refreshUserData() {
		// Nothing is loaded before the view exists, since the callbacks and updateProgress touch
		// views.
		if (getView() == null) {
			return;
		}

		// When offline no request is started, the pull indicator is released and the dialog is shown.
		if (!App.context().isOnline()) {
			if (pullToRefresh != null) {
				pullToRefresh.onRefreshComplete();
			}
			AlertDialog dialog = new AlertDialog(getActivity());
			dialog.setMessage(R.string.connectionLost);
			dialog.setPositiveButton(R.string.dialog_openSettingsButton, onConfirmOpenSettingsListener);
			dialog.setNegativeButton(R.string.dialog_cancelButton, null);
			dialog.show();
		} else {
			String userId = getUserId();
			// The feed and achievements need an id; the profile reload and the achievements
			// service start even when it is null.
			if (userId != null) {
				// Ignored while a feed task is pending, including a load-more task, so a pull then
				// completes when that task's callback runs updateProgress.
				refreshUserFeed(userId);
				refreshUserAchievements(userId);
			}
			
			doRefreshUserProfile();
			requestAchievementsUpdate();
		}
	}
	
	protected void onUserChanged() {
		// Both pending tasks are abandoned and their fields cleared, so new loads can start for
		// the new user.
		if (loadUserFeedTask != null) {
			loadUserFeedTask.abandon();
			loadUserFeedTask = null;
		}
		if (getUserAchievementsTask != null) {
			getUserAchievementsTask.abandon();
			getUserAchievementsTask = null;
		}

		// Clearing nextUrl keeps scrolling from fetching the previous user's next page.
		nextUrl = null;
		feedItems.clear();
		onFeedItemsUpdated();
		userAchievements = null;
		onUserAchievementsUpdated();
		onUserUpdated();
	}
	
	protected void setUserNumber(int value, int wordId, int numberId, int textId) {
		// -1 means unknown and is shown as "0", but the plural lookup still gets the raw value.
		// For example, 5 gives "5" with the plural form for 5.
		String s = (value != -1) ? toString(value) : "0";
		
		// Views are looked up in the whole activity, and a missing number or text view is skipped.
		TextView numTv = (TextView)getActivity().findViewById(numberId);
		TextView textTv = (TextView)getActivity().findViewById(textId); 
		
		if (numTv != null) {
			numTv.setText(s);
		} 

		if (textTv != null) {
			textTv.setText(getActivity().getResources().getQuantityString(wordId, value));
		}
	}
	
	protected void onUserUpdated() {
		// Needs both activity and view, since it fills header views and uses the activity for
		// lookups.
		if (getActivity() == null || getView() == null) {
			return;
		}
		
		BCUser user = getUser();
		if (user != null) {
			userName.setText(user.name);
			
			setUserNumber(user.photosCount, R.plurals.profile_header_photos, R.id.photos_counter, R.id.photos_text);
			setUserNumber(user.likesCount, R.plurals.profile_header_likes, R.id.likes_counter, R.id.likes_text);
			setUserNumber(user.followersCount, R.plurals.profile_header_followers, R.id.followers_counter, R.id.followers_text);
			setUserNumber(user.followingsCount, R.plurals.profile_header_followings, R.id.followings_counter, R.id.followings_text);
			
            updateTopRightButton();
			updateAvatar(user);

			// Badges are shown only for a non-empty achievements array.
			if (user.achievements != null && user.achievements.length > 0) {
				threeBadgesView.setAchievements(user.achievements);
				threeBadgesView.setVisibility(View.VISIBLE);
			} else {
				threeBadgesView.setVisibility(View.GONE);
			}
			// A user being present turns pulling on; with no user it is disabled below.
			if (pullToRefresh != null) {
				pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		} else {
			setAvatarBitmap(null);
			userName.setText(null);
			setUserNumber(-1, R.plurals.profile_header_photos, R.id.photos_counter, R.id.photos_text);
			setUserNumber(-1, R.plurals.profile_header_likes, R.id.likes_counter, R.id.likes_text);
			setUserNumber(-1, R.plurals.profile_header_followers, R.id.followers_counter, R.id.followers_text);
			setUserNumber(-1, R.plurals.profile_header_followings, R.id.followings_counter, R.id.followings_text);
			threeBadgesView.setVisibility(View.GONE);
			
			if (pullToRefresh != null) {
				pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
			}
		}
	}

	protected ArrayList<BCCard> getFeedItems() {
		return feedItems;
	}
	
	/**
	 * The pull indicator is released once neither the subclass reload nor a feed task is pending;
	 * achievement loads are not counted. The centered spinner shows only while loading into an
	 * empty list with the pull indicator at rest and unscrolled. An initial load into an empty
	 * grid shows it, while a pull over existing photos does not.
	 */
	protected void updateProgress() {
		if (progress != null) {
			boolean updatingUserData = isUpdatingUserData();
			boolean updatingFeed = loadUserFeedTask != null;
			boolean isLoading = updatingUserData || updatingFeed;
			
			if (pullToRefresh != null && !isLoading) {
				pullToRefresh.onRefreshComplete();
			}
			
			if (pullToRefresh.getState() == PullToRefreshBase.State.RESET && pullToRefresh.getScrollY() == 0 &&
					isListEmpty() && isLoading) {
				progress.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.GONE);
			}
		}
	}

	protected View createHeader(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.profile_header, null);
		return view;
	}
	
	protected View getHeader() {
		return header;
	}
	
	protected void setAvatarDrawable(Drawable drawable) {
		avatar.setImageDrawable(drawable);
	}
	
	protected void setAvatarImageResource(int resId) {
		avatar.setImageResource(resId);
	}

	private boolean isListEmpty() {
		// Relies on currentMode holding a mode constant; -1 or any other value throws.
		boolean result;
		
		switch (currentMode) {
		case GALLERY_MODE_LIST:
		case GALLERY_MODE_GRID:
		case GALLERY_MODE_TAGS:
			result = userPhotosAdapter == null || userPhotosAdapter.isEmpty();
			break;
			
		case GALLERY_MODE_ACHIEVEMENTS:
			result = achievementsListAdapter == null || achievementsListAdapter.isEmpty();
			break;
			
		default:
			throw new IllegalStateException();
		}
		
		return result;
	}

	private void refreshUserFeed(String userId) {
		if (loadUserFeedTask == null) {
			// The first page is requested ordered by likes count, and its callback replaces
			// feedItems.
			loadUserFeedTask = LoadUserFeedTask.createRefreshTask(userId, LoadUserFeedTask.OrderBy.LIKES_COUNT);
			loadUserFeedTask.execute(loadUserFeedTaskCallback);
			updateProgress();
		}
	}
	
	private void refreshUserAchievements(String userId) {
		if (getUserAchievementsTask == null) {
			getUserAchievementsTask = new GetUserAchievementsTask(userId);
			getUserAchievementsTask.execute(getUserAchievementsTaskCallback);
			updateProgress();
		}
	}

	private void onScrolledToBottom() {
		// Requires a known next page and no pending feed task; the result is appended because this
		// is a load-more task.
		if (loadUserFeedTask == null && nextUrl != null) {
			loadUserFeedTask = LoadUserFeedTask.createLoadMoreTask(nextUrl);
			loadUserFeedTask.execute(loadUserFeedTaskCallback);
			updateProgress();
		}
	}
	
	private void setListMode(int mode) {
		// Selecting the current mode again does nothing, so the adapter is not rebuilt.
		if (currentMode != mode) {
			
			currentMode = mode;
			
			if (getView() != null) {
				viewModeController.setSelection(currentMode);
				updateList();
			}
			
			updateProgress();
		}
	}
	
	private void setAvatarBitmap(Bitmap bitmap) {
		// A null bitmap, including a failed decode in updateAvatar, falls back to the default
		// avatar; a real one is drawn through CircleDrawable.
		if (getActivity() != null) {
			if (bitmap != null) {
				Drawable avatarDrawable = new CircleDrawable(bitmap);
				setAvatarDrawable(avatarDrawable);
			} else {
				setAvatarImageResource(R.drawable.ava_dialog_125);
			}
		}
	}
	
	private void updateAvatar(BCUser user) {
		// The callable gives the cache file path for the URL. If the file exists it is decoded
		// here on the calling thread; otherwise the loader fetches it and onPictureLoadedListener
		// applies it.
		LoadPictureFromUrlCallable loadAvatarCallable = new LoadPictureFromUrlCallable(user.pic, App.getHttpClient());
		String avatarFileName = loadAvatarCallable.getFilePath();
		File avatarFile = new File(avatarFileName);
		if (avatarFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(avatarFileName, null);
			setAvatarBitmap(bitmap);
		} else {
			pictureLoader.requestPhoto(user.pic, loadAvatarCallable);
		}
	}
	
	private void onFeedItemsUpdated() {
		if (getActivity() != null) {
			// Each cast matches the adapter updateList built for that mode. Achievements mode has
			// no feed adapter, so only the list position is restored.
			switch (currentMode) {
			case GALLERY_MODE_LIST:
				((UserPhotosListAdapter)userPhotosAdapter).setData(feedItems);
				break;
				
			case GALLERY_MODE_GRID:
				((UserPhotosGridAdapter)userPhotosAdapter).setData(feedItems);
				break;
				
			case GALLERY_MODE_TAGS:
				((FeedTagLineAdapter)userPhotosAdapter).setData(feedItems);
				break;
				
			case GALLERY_MODE_ACHIEVEMENTS:
				break;
			}
			
			// The list position is restored from the activity intent extras after every feed
			// change.
			restoreListPosition(listView, getActivity().getIntent().getExtras());
		}
	}
	
	private void onUserAchievementsUpdated() {
		// Without an achievements adapter the data waits in userAchievements until updateList
		// builds one.
		if (getActivity() != null && achievementsListAdapter != null) {
			achievementsListAdapter.setUserAchievements(userAchievements);
		}
	}

	private void requestAchievementsUpdate() {
		Intent serviceIntent = new Intent(getActivity(), UpdateAchievementsServce.class);
		getActivity().startService(serviceIntent);
	}
	
	private static String toString(int i) {
		return Integer.toString(i);
	}
	
	private boolean isOwnersProfile() {
		BCUser user = getUser();
		if (user != null) {
			// The auth id is a long turned into a decimal string, so id 42 matches uid "42".
			String me = Long.toString(App.getAuthStatic().getUserId());
			return user.uid.equals(me);
		}
		else {
			return false;
		}
	}
	
	private void updateTopRightButton() {
		BCUser user = getUser();
		// The owner gets the settings icon and its visibility is left unchanged. For others,
		// followed selects the follow icon, none without a block from them clears it, null
		// relationTo hides it, and other cases keep the previous selection.
		if (isOwnersProfile()) {
			topRightButton.setImageResource(R.drawable.setting);
		}
		else if (user != null) {
			topRightButton.setImageResource(R.drawable.follow_button);
			topRightButton.setVisibility(View.VISIBLE);

			if (user.relationTo == BCUser.Relation.R_FOLLOWED) {
				topRightButton.setSelected(true);
			} else if (user.relationTo == BCUser.Relation.R_NONE && user.relationFrom != BCUser.Relation.R_BLOCKED) {
				topRightButton.setSelected(false);
			} else if (user.relationTo == null) {
                topRightButton.setVisibility(View.GONE);
            }
		} else {
			topRightButton.setVisibility(View.GONE);
		}
	}
	
}
