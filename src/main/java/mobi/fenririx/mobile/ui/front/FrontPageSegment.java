/*
 * Builds the front page: a pull-to-refresh list whose CompoundAdapter stacks three sections, each
 * with a header. The sections are a potd view from PotdFrontPageViewController, a showcase of game
 * top items from GameTopModel, and a top people list filled by GetTopPeopleTask. doUpdate starts
 * all three loads, and it is called from pull-to-refresh, a tap on the connection-lost view, a
 * card-submitted message and a periodic RefreshTimer. Each load's completion callback sets the
 * progress spinner and the connection-lost view from two shared facts: whether any load is still
 * running, and whether every section is empty. The timer is stopped in onPause and started again
 * in onResume and after the view is created.
 */
package mobi.fenririx.mobile.ui.front;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.LazyHolder;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.showcase.ShowcaseAdapter;
import mobi.fenririx.mobile.ui.dialogs.introduce.IntroduceYourselfActivity;
import mobi.fenririx.mobile.ui.front.game_top.GameTopListAdapter;
import mobi.fenririx.mobile.ui.front.game_top.GameTopListItem;
import mobi.fenririx.mobile.ui.front.game_top.GameTopModel;
import mobi.fenririx.mobile.ui.front.potd.PotdFrontPageViewController;
import mobi.fenririx.mobile.ui.front.potd.SingleViewListAdapter;
import mobi.fenririx.mobile.ui.front.top_people.GetTopPeopleTask;
import mobi.fenririx.mobile.ui.front.top_people.TopPersonData;
import mobi.fenririx.mobile.ui.front.top_people.TopPersonListAdapter;
import mobi.fenririx.mobile.ui.game_of_likes.GameItem;
import mobi.fenririx.mobile.ui.game_of_likes.GameOfLikes;
import mobi.fenririx.mobile.ui.game_of_likes.SubmitCardManager;
import mobi.fenririx.mobile.ui.game_of_likes.game.GameOfLikesActivity;
import mobi.fenririx.mobile.ui.game_of_likes.push.SelectPhotoToPushActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.valentine.R;

public class FrontPageSegment extends UiSegment {
    
    /**
     * Key for how many times the pushed-photo dialog has been shown, stored in the preferences
     * file below.
     */
    private static final String DIALOG_SHOWN = "dialog_shown";

    private static final String PREFFERENCES_FILE_NAME = "mobi.fenririx.mobile.ui.game_of_likes.top.GameTopSegment.prefs";

    /**
     * Intent extras that name a pushed item. When they are found in the starting intent or a new
     * intent, they can bring up PhotoPushedDialog.
     */
    public static final String EXTRA_SHOW_DIALOG_ITEM_ID = "mobi.fenririx.mobile.ui.game_of_likes.top.GameTopSegment_show_dialog_item_id";
    public static final String EXTRA_SHOW_DIALOG_ITEM_REQUEST_KEY = "mobi.fenririx.mobile.ui.game_of_likes.top.GameTopSegment_show_dialog_item_request_key";
    
    
    private TopPersonListAdapter topPeopleListAdapter;

    /**
     * Non-null only while a top people fetch is running. doUpdate uses it to avoid starting a
     * second fetch, and isUpdateRunning counts it as a running load.
     */
    private GetTopPeopleTask getTopPeopleTask;

    /**
     * The task field is cleared before updateProgress and the connection-lost check. Both of them
     * call isUpdateRunning, which would otherwise still see this load as running. On failure the
     * adapter keeps its old data.
     */
    private CallbackAsyncTask.Callback<List<TopPersonData>> getTopPeopleTaskCallback = new CallbackAsyncTask.Callback<List<TopPersonData>>() {
        @Override public void onFinish(CallbackAsyncTask<List<TopPersonData>> task, List<TopPersonData> result, Throwable exception) {
            if (exception == null) {
                topPeopleListAdapter.setData(result);
            } else {
                Log.e(exception);
            }
            getTopPeopleTask = null;
            updateProgress();
            updateConnectionLostViewVisibility(exception == null);
        }
    };

    private PotdFrontPageViewController potdFrontPageViewController;
    private View connectionLost;
    private PullToRefreshListView pullToRefresh;
    private GameTopListAdapter gameTopListAdapter;
    private RefreshTimer refreshTimer;
    /**
     * Opens the game with the tapped card passed as a Parcelable extra under
     * "pre_insert_feed_item".
     */
    private GameTopListAdapter.OnItemClickListener onGameTopItemClickListener = new GameTopListAdapter.OnItemClickListener() {
        @Override public void onItemClick(BaseAdapter listAdapter, int position) {
            GameTopListItem gameTopListItem = (GameTopListItem)listAdapter.getItem(position);
            BCCard feedItem = gameTopListItem.getGameItemNew().feedItem;
            Intent intent = new Intent(getActivity(), GameOfLikesActivity.class);
            intent.putExtra("pre_insert_feed_item", (Parcelable) feedItem);
            intent.putExtra("show_confirm_exit_dialog", false);
            Activities.startActivity(getActivity(), intent);
        }
    };

    private View progress;

    /**
     * Users who are not eligible go to the introduce screen under
     * MainActivity.REQUEST_GAME_TOP_INTRODUCE_DIALOG, which onMainActivityResult handles.
     */
    private final View.OnClickListener onPlayClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (isUserEligibleToPlay()) {
                Intent intent = new Intent(getActivity(), GameOfLikesActivity.class);
                intent.putExtra("show_confirm_exit_dialog", false);
                Activities.startActivity(getActivity(), intent);
            } else {
                Intent intent = new Intent(getActivity(), IntroduceYourselfActivity.class);
                getActivity().startActivityForResult(intent, MainActivity.REQUEST_GAME_TOP_INTRODUCE_DIALOG);
            }
        }
    };

    /**
     * A submitted card forces a refresh with createNewTask set to true, unlike the other triggers,
     * which pass false.
     */
    private Handler<SubmitCardManager.Submited> cardSubmitedHandler = new Handler<SubmitCardManager.Submited>(SubmitCardManager.Submited.class) {
        @Override protected void handle(SubmitCardManager.Submited message) {
            doUpdate(true);
        }
    };

    private PullToRefreshBase.OnRefreshListener<ListView> onPullToRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            doUpdate();
        }
    };

    private View.OnClickListener onConnectionLostClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            doUpdate();
        }
    };

    /**
     * Applies a changed grid refresh interval to the existing timer. The new value is used when
     * the next run is scheduled, not for the run already waiting. Nothing happens when there is no
     * timer yet or the segment has no activity.
     */
    private Handler<GameOfLikes.PreferencesUpdated> gamePreferencesUpdatedHandler = new Handler<GameOfLikes.PreferencesUpdated>(GameOfLikes.PreferencesUpdated.class, false) {
        @Override protected void handle(GameOfLikes.PreferencesUpdated message) {
            if (refreshTimer != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    GameOfLikes gameOfLikes = gameOfLikesHolder.get(activity);
                    refreshTimer.setRefreshInterval(gameOfLikes.getGridRefreshInterval());
                }
            }
        }
    };

    /**
     * Periodic refresh driver that posts itself to a Handler on the thread that created it. It
     * holds the segment only weakly, so a waiting post does not keep a discarded segment alive.
     * Once the segment is collected, run stops posting itself again and the loop ends.
     */
    private static class RefreshTimer implements Runnable {
        private final android.os.Handler handler = new android.os.Handler();
        private WeakReference<FrontPageSegment> callbackReference;
        private int refreshInterval;
        /**
         * The interval is given in seconds and stored in milliseconds, so 30 becomes 30000. The
         * debug assertion requires a positive value.
         */
        public RefreshTimer(FrontPageSegment callback, int refreshIntervalInSeconds) {
            AssertDebug.isTrue(refreshIntervalInSeconds > 0);
            this.callbackReference = new WeakReference<FrontPageSegment>(callback);
            refreshInterval = refreshIntervalInSeconds * 1000;
        }
        public void setRefreshInterval(int seconds) {
            refreshInterval = seconds * 1000;
        }
        /**
         * Removing waiting posts first keeps at most one run scheduled, so repeated start calls
         * from onViewCreated and onResume do not stack refresh loops.
         */
        public void start() {
            stop();
            handler.postDelayed(this, refreshInterval);
        }
        public void stop() {
            handler.removeCallbacksAndMessages(null);
        }
        /**
         * Each run refreshes and then schedules the next run with the current interval.
         */
        @Override public void run() {
            FrontPageSegment segment = callbackReference.get();
            if (segment != null) {
                segment.doUpdate();
                handler.postDelayed(this, refreshInterval);
            }
        }
    }
    
    /**
     * Supplies GameOfLikes for a Context passed as the first value. get rejects a null first value
     * with IllegalArgumentException before calling super.get.
     */
    private LazyHolder<GameOfLikes> gameOfLikesHolder = new LazyHolder<GameOfLikes>() {
        @Override protected GameOfLikes init(Object... values) {
            Context context = (Context)values[0];
            return GameOfLikes.getInstance(context);
        }
        @Override public GameOfLikes get(Object... values) {
            if (values[0] == null) {
                throw new IllegalArgumentException();
            }
            return super.get(values);
        }
    };

    /**
     * Called when the potd controller finishes a load. A failed load counts as having no data for
     * the connection-lost check.
     */
    private PotdFrontPageViewController.OnUpdateStateChangedListener onUpdateStateChangedListener = new PotdFrontPageViewController.OnUpdateStateChangedListener() {
        @Override public void onUpdateFinished(boolean failed) {
            updateProgress();
            updateConnectionLostViewVisibility(!failed);
        }
    };
    private final GameTopModel gameTopModel = new GameTopModel();
    /**
     * When the model reports no data, the adapter keeps its current items, so a failed refresh
     * does not empty the showcase.
     */
    private GameTopModel.OnUpdateFinishedListener onGameTopUpdateFinishedListener = new GameTopModel.OnUpdateFinishedListener() {
        @Override public void onUpdateFinished(boolean hasData) {
            if (hasData) {
                gameTopListAdapter.setData(gameTopModel.getGameTopItems());
            }
            updateProgress();
            updateConnectionLostViewVisibility(hasData);
        }
    };
    /**
     * Puts one changed item into the adapter at its position without replacing the whole list.
     */
    private GameTopModel.OnItemChangedListener onGameTopItemChangedListener = new GameTopModel.OnItemChangedListener() {
        @Override public void onItemChanged(int position, GameItem itemChanged) {
            gameTopListAdapter.updateItem(position, itemChanged);
        }
    };
    
    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code used by onPlayClickListener. Once the user qualifies, this leads to
        // photo selection, not straight into the game.
        if (requestCode == MainActivity.REQUEST_GAME_TOP_INTRODUCE_DIALOG) {
            // Only eligibility is checked here, and the result code is ignored.
            if (isUserEligibleToPlay()) {
                startSelectPhotoToPushActivity();
            }
        }
    }
    
    @Override 
    protected View onCreateView(Context context, LayoutInflater li, ViewGroup root) {
        // Inflated without a parent, so the layout's root params are not applied here.
        return li.inflate(R.layout.front_page_segment, null);
    }
    
    /**
     * Sets up the whole page, and the order matters. The model listeners are set before
     * loadCachedPages and doUpdate so that the first finished update reaches the adapter. The list
     * gets its adapter only after all three sections have been added.
     */
    @Override protected void onViewCreated(Context context, View view) {
        connectionLost = view.findViewById(R.id.connection_lost);
        connectionLost.setOnClickListener(onConnectionLostClickListener);
        
        pullToRefresh = (PullToRefreshListView)view.findViewById(R.id.pull_to_refresh);
        pullToRefresh.setOnRefreshListener(onPullToRefreshListener);
        ListView list = pullToRefresh.getRefreshableView();
        list.setCacheColorHint(0);
        list.setClipToPadding(true);
        list.setDivider(null);
        list.setSelector(R.color.transparent);
        list.setScrollingCacheEnabled(false);
        
        CompoundAdapter tapeAdapter = new CompoundAdapter();
        
        // Computed once and used as the showcase's extra bottom-line padding.
        int showcaseViewBottomLinePadding = Ui.toPixels(context, 1.0f);
        
        // Potd view.
        {
            // Section order in this method is the order on screen: potd first, game top second,
            // top people last. The numbers 0, 1 and 2 passed to HeadersOverlay.createHeader follow
            // the same order.
            HeaderAdapter potdHeaderAdapter = new HeaderAdapter();
        
            SingleViewListAdapter singleViewListAdapter = new SingleViewListAdapter(context);
            View potdFrontPageView = LayoutInflater.from(context).inflate(R.layout.potd_front_page_view, null);
            potdFrontPageViewController = new PotdFrontPageViewController(getActivity(), potdFrontPageView);
            potdFrontPageViewController.setOnUpdateStateChangedListener(onUpdateStateChangedListener);
            singleViewListAdapter.setView(potdFrontPageView);
            potdHeaderAdapter.setSubAdapter(singleViewListAdapter);
            View potdHeader = HeadersOverlay.createHeader(context, list, 0);
            potdHeaderAdapter.setHeader(potdHeader);
            tapeAdapter.addAdapter(potdHeaderAdapter);
        
        }

        // Game top.
        {
            gameTopListAdapter = new GameTopListAdapter(getActivity(), onGameTopItemClickListener);

            ShowcaseAdapter showcaseAdapter = new ShowcaseAdapter(context);
            showcaseAdapter.setSourceAdapter(gameTopListAdapter);
            showcaseAdapter.setBottomLineExtraPadding(showcaseViewBottomLinePadding);
            
            HeaderAdapter showcaseHeaderAdapter = new HeaderAdapter();
            showcaseHeaderAdapter.setSubAdapter(showcaseAdapter);
            View showcaseHeader = HeadersOverlay.createHeader(context, list, 1);
            showcaseHeaderAdapter.setHeader(showcaseHeader);
            tapeAdapter.addAdapter(showcaseHeaderAdapter);
        }
        
        // Top people.
        {
            topPeopleListAdapter = new TopPersonListAdapter(getActivity());
            HeaderAdapter topPeopleHeaderAdapter = new HeaderAdapter();
            topPeopleHeaderAdapter.setSubAdapter(topPeopleListAdapter);
            View topPeopleHeader = HeadersOverlay.createHeader(context, list, 2);
            topPeopleHeaderAdapter.setHeader(topPeopleHeader);
            tapeAdapter.addAdapter(topPeopleHeaderAdapter);
        }
        
        list.setAdapter(tapeAdapter);
        
        HeadersOverlay headersOverlay = (HeadersOverlay)view.findViewById(R.id.headers_overlay);
        headersOverlay.setPullToRefresh(pullToRefresh);
        
        progress = view.findViewById(R.id.progress);
        // The spinner fades in over 300 ms. updateProgress clears this animation when it hides the
        // spinner.
        Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.anti_blink_progress_fade_in);
        fadeInAnimation.setDuration(300);
        progress.startAnimation(fadeInAnimation);
        
        view.findViewById(R.id.play).setOnClickListener(onPlayClickListener);

        gameTopModel.setOnUpdateFinishedListener(onGameTopUpdateFinishedListener);
        gameTopModel.setOnItemChangedListener(onGameTopItemChangedListener);
        // Shows whatever items the model already holds before the update starts, so the showcase
        // is not blank while it loads.
        loadCachedPages();
        doUpdate();
        // A timer may remain from an earlier view. It is reused, and start cancels its waiting run
        // before scheduling a new one.
        if (refreshTimer == null) {
            refreshTimer = createRefreshTimer(context);
        }
        refreshTimer.start();
        gamePreferencesUpdatedHandler.register();
        
        Intent activityStartIntent = getActivity().getIntent();
        String pushedItemId = activityStartIntent.getStringExtra(EXTRA_SHOW_DIALOG_ITEM_ID);
        String pushedItemRequestKey = activityStartIntent.getStringExtra(EXTRA_SHOW_DIALOG_ITEM_REQUEST_KEY);
        // Either extra alone is enough here, whereas onNewIntent needs the item id.
        if (pushedItemId != null || pushedItemRequestKey != null) {
            showYourPhotoPushedDialogIfNeeded(pushedItemId, pushedItemRequestKey);
        }
    }
    
    /**
     * Also stores the new timer in the field, so the callers' own assignment repeats it.
     */
    private RefreshTimer createRefreshTimer(Context context) {
        int refreshInterval = gameOfLikesHolder.get(context).getGridRefreshInterval();
        refreshTimer = new RefreshTimer(this, refreshInterval);
        return refreshTimer;
    }
    
    /**
     * Stopping here means no periodic refresh runs while the segment is paused.
     */
    @Override public void onPause() {
        super.onPause();
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
    }
    
    @Override public void onResume() {
        super.onResume();
        // Creates the timer here if view setup has not made one yet.
        if (refreshTimer == null) {
            refreshTimer = createRefreshTimer(getActivity());
        }
        refreshTimer.start();
    }
    
    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String pushedItemId = intent.getStringExtra(EXTRA_SHOW_DIALOG_ITEM_ID);
        String pushedItemRequestKey = intent.getStringExtra(EXTRA_SHOW_DIALOG_ITEM_REQUEST_KEY);
        if (pushedItemId != null) {
            showYourPhotoPushedDialogIfNeeded(pushedItemId, pushedItemRequestKey);
        }
    }
    
    /**
     * True only when the user is logged in and the profile has a name other than "Anonymous". A
     * missing profile counts as not eligible.
     */
    private static boolean isUserEligibleToPlay() {
        boolean userHasName = false;
        BCUser user = Profile.getInstance(App.context()).getProfile();
        if (user != null) {
            userHasName = !("Anonymous".equals(user.name));
        }
        Auth auth = App.getAuthStatic();
        return auth.isLoggedIn() && userHasName;
    }
    
    /**
     * The dialog is shown at most twice in total. A stored count of 0 or 1 shows it and stores
     * count + 1, and from 2 on nothing happens. The count is kept in private preferences, so it
     * lasts across launches.
     */
    private void showYourPhotoPushedDialogIfNeeded(String pushedItemId, String pushedItemRequestKey) {
        SharedPreferences preference = getActivity().getSharedPreferences(PREFFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        int count = preference.getInt(DIALOG_SHOWN, 0);
        if (count < 2) {
            PhotoPushedDialog photoPushedDialog = new PhotoPushedDialog(getActivity());
            photoPushedDialog.setItemId(pushedItemId);
            photoPushedDialog.setItemRequestKey(pushedItemRequestKey);
            photoPushedDialog.show();
            SharedPreferences.Editor editor = preference.edit();
            editor.putInt(DIALOG_SHOWN, count + 1);
            editor.apply();
        }
    }

    private void doUpdate() {
        doUpdate(false);
    }
    
    /**
     * Does nothing until the view exists, because it uses views and the potd controller created in
     * onViewCreated. Each source is started only if it is idle: gameTopModel decides this itself,
     * the potd controller is checked with isUpdating, and the top people task is checked through
     * its field. The connection-lost view is hidden now, and the load callbacks decide it again
     * when they finish.
     */
    private void doUpdate(boolean createNewTask) {
        if (getView() != null) {
            gameTopModel.requestUpdate(createNewTask);
            
            if (!potdFrontPageViewController.isUpdating()) {
                potdFrontPageViewController.update();
            }
            
            if (getTopPeopleTask == null) {
                getTopPeopleTask = new GetTopPeopleTask();
                getTopPeopleTask.execute(getTopPeopleTaskCallback);
            }
            
            connectionLost.setVisibility(View.INVISIBLE);
            updateProgress();
        }
    }

    private void startSelectPhotoToPushActivity() {
        Intent pushPhotoIntent = new Intent(getActivity(), SelectPhotoToPushActivity.class);
        getActivity().startActivity(pushPhotoIntent);
    }

    /**
     * The connection-lost view is shown only when the finished load had no data, no other load is
     * running, and every section is empty. For example, a failed top people fetch while game top
     * items are on screen keeps it hidden.
     */
    private void updateConnectionLostViewVisibility(boolean hasData) {
        if (hasData || isUpdateRunning() || !isListEmpty()) {
            connectionLost.setVisibility(View.INVISIBLE);
        } else {
            connectionLost.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The spinner shows only while something is loading and nothing is on screen yet. The
     * pull-to-refresh gesture is completed only once nothing is running, so a pull stays in its
     * refreshing state until all three loads finish.
     */
    private void updateProgress() {
        if (isUpdateRunning() && isListEmpty()) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.INVISIBLE);
            progress.clearAnimation();
        }
        if (!isUpdateRunning()) {
            pullToRefresh.onRefreshComplete();
        }
    }
    
    private boolean isListEmpty() {
        // True only when all three sections have nothing to show.
        return potdFrontPageViewController.isEmpty() && gameTopListAdapter.isEmpty() && topPeopleListAdapter.isEmpty();
    }

    private boolean isUpdateRunning() {
        return gameTopModel.isUpdating() || potdFrontPageViewController.isUpdating() || getTopPeopleTask != null;
    }

    private void loadCachedPages() {
        List<GameItem> cachedGameItems = gameTopModel.getGameTopItems();
        gameTopListAdapter.setData(cachedGameItems);
    }

}
