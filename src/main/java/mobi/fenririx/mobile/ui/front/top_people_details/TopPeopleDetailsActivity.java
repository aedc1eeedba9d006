/*
 * Shows the leaderboard for one achievement whose id arrives in the launching intent. onCreate
 * puts the screen's content into a shared top-panel layout, swaps the default title for a custom
 * icon-and-text title, and starts GetTopPeopleDetailsTask. When the task finishes, its callback
 * fills the list adapter and the title fields, then asks for the title icon through a lazily
 * created PictureLoader. The spinner is tied to the task reference and the adapter's emptiness,
 * and tapping the title opens the achievement's detail dialog.
 */
package mobi.fenririx.mobile.ui.front.top_people_details;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.ui.achievements.AchievementDetailDialog;
import mobi.fenririx.mobile.ui.achievements.data.Achievement;
import mobi.fenririx.mobile.ui.achievements.data.Achievements;
import mobi.fenririx.mobile.ui.achievements.data.Badge;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.valentine.R;

public class TopPeopleDetailsActivity extends BcamDefaultActivity {

	public static final String EXTRA_ACHIEVEMENT_ID = "achievement";

	private View progress;
	private long achievementId;
	private GetTopPeopleDetailsTask getTopPeopleTask;
	private ImageView achievementIcon;
	private TextView title;
	private String titleIconUrl;

	private String titleText;

	private PictureLoader pictureLoader;

	private TopPersonDetailsListAdapter listAdapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_top_panel_activity);

		// -1 is the default when the extra is missing; in that case the screen asserts in debug
		// builds, closes, and returns before any view is set up or any request is sent.
		achievementId = getIntent().getLongExtra(EXTRA_ACHIEVEMENT_ID, -1);
		if (achievementId == -1) {
			AssertDebug.fail();
			finish();
			return;
		}

		View backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(onBackClickListener);

		ViewGroup content = (ViewGroup) findViewById(R.id.content);
		getLayoutInflater().inflate(R.layout.top_people_details_content, content, true);

		ViewGroup topPanel = (ViewGroup) findViewById(R.id.top_panel);
		View defaultTitle = findViewById(R.id.default_title);
		// The default title is removed before the custom title is inflated, so title_icon,
		// custom_title and compound_title are found in the new layout.
		topPanel.removeView(defaultTitle);
		getLayoutInflater().inflate(R.layout.top_people_details_title, topPanel, true);
		achievementIcon = (ImageView) findViewById(R.id.title_icon);
		title = (TextView) findViewById(R.id.custom_title);
		View titleView = findViewById(R.id.compound_title);
		titleView.setOnClickListener(onTitleClickListener);

		progress = findViewById(R.id.progress);

		listView = (ListView) findViewById(R.id.list);
		listAdapter = new TopPersonDetailsListAdapter(this);
		listView.setAdapter(listAdapter);

		// At this point titleText and titleIconUrl are still null, so updateTitle only clears the
		// text and requests no icon.
		requestUpdate();
		updateTitle();
	}


	/**
	 * The loader is created on the first non-null icon URL and gets its listener only once; the
	 * bitmap arrives later through onPictureLoadedListener.
	 */
	private void updateTitle() {
		title.setText(titleText);
		if (titleIconUrl != null) {
			if (pictureLoader == null) {
                pictureLoader = new PictureLoader(this, 64, 1);
				pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
			}
			LoadPictureFromUrlCallable callable = new LoadPictureFromUrlCallable(titleIconUrl, App.getHttpClient(), "achievement_badges");
			pictureLoader.requestPhoto(titleIconUrl, callable);
		}
	}

	private void requestUpdate() {
		// A non-null task means a request is already running, so there is at most one request at a
		// time; the callback clears the reference.
		if (getTopPeopleTask == null) {
			getTopPeopleTask = new GetTopPeopleDetailsTask(achievementId);
			getTopPeopleTask.execute(getTopPeopleTaskCallback);
			updateProgress();
		}

	}

	private void updateProgress() {
		// The spinner shows only while a request runs and no rows are shown yet; INVISIBLE keeps
		// its layout space.
		if (getTopPeopleTask != null && listAdapter.isEmpty()) {
			progress.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.INVISIBLE);
		}
	}

	private View.OnClickListener onBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	private CallbackAsyncTask.Callback<GetTopPeopleDetailsTask.Result> getTopPeopleTaskCallback = new CallbackAsyncTask.Callback<GetTopPeopleDetailsTask.Result>() {
		@Override
		public void onFinish(CallbackAsyncTask<GetTopPeopleDetailsTask.Result> task, GetTopPeopleDetailsTask.Result result, Throwable error) {
			// On error the list and title keep whatever they showed before and the error is only
			// logged; in both cases the task reference is cleared so a later requestUpdate can run
			// again.
			if (error == null) {
				listAdapter.setData(result.items);
				titleIconUrl = result.icon;
				titleText = result.title;
				updateTitle();
			} else {
				Log.e(error);
			}
			getTopPeopleTask = null;
			updateProgress();
		}
	};

    private PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
        @Override
        public void onPictureLoaded(String path, Bitmap bitmap) {
            // Only a bitmap for the current title URL is shown, so a late result for another URL
            // is ignored.
            if (path.equals(titleIconUrl)) {
                achievementIcon.setImageBitmap(bitmap);
            }
        }
    };

	private View.OnClickListener onTitleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Achievements achievementList = Achievements.getWeaklyReferencedInstance(TopPeopleDetailsActivity.this);
			// Every achievement in the list with the matching id opens a dialog showing its last
			// badge.
			for (Achievement achievement: achievementList.getAchievements()) {
				if (achievement.id == achievementId) {
					int index = achievement.badges.size() - 1;
					Badge badge = achievement.badges.get(index);
					AchievementDetailDialog dialog = new AchievementDetailDialog(TopPeopleDetailsActivity.this);
					dialog.setData(achievement, badge, true);
					dialog.show();
				}
			}
		}
	};
}
