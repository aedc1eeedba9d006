/*
 * Shows the users who liked an item, loaded from a URL passed in the launching intent. onCreate
 * wires up the list adapter, the back button, the spinner and a gesture detector fed by touches on
 * a wrapping layout. onResume starts a LoadDataTask unless one is already running. Its callback
 * hides the spinner and hands the users, in reverse order, to the adapter. Tapping a user opens
 * their profile.
 */
package mobi.fenririx.mobile.ui.feed.likes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Collections;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.GestureDetectorLayout;
import mobi.fenririx.mobile.ui.common.widget.Spinner;
import mobi.fenririx.mobile.ui.profile.ProfileActivity;
import mobi.fenririx.valentine.R;

public class LikesActivity extends BcamDefaultActivity {

	/**
	 * Intent extra key for the likes data URL; without it no load ever starts.
	 */
	public static final String ACTIVITY_DATA_URL = "ACTIVITY_DATA_URL";

	private DetailsItemListAdapter adapter;
	private String dataUrl;
	private Spinner spinner;
	private GestureDetector gestureDetector;
	private LoadDataTask loadDataTask;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.likes_activity);

		adapter = new DetailsItemListAdapter(this, onItemClickListener);

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);

		ImageView back = (ImageView) findViewById(R.id.topPanel).findViewById(R.id.backButton);
		back.setOnClickListener(backClickListener);

		spinner = (Spinner) findViewById(R.id.progress);

		dataUrl = this.getIntent().getStringExtra(ACTIVITY_DATA_URL);

		final GestureDetectorLayout gestureDetectorLayout = (GestureDetectorLayout) findViewById(R.id.gesture_detector);

		// Double-tap and long-press detection are switched off, so only the remaining gestures
		// reach closingGestureListener.
		gestureDetector = new GestureDetector(this, closingGestureListener);
		gestureDetector.setOnDoubleTapListener(null);
		gestureDetector.setIsLongpressEnabled(false);

		gestureDetectorLayout.setTouchListener(onTouchListener);
	}

	private DetailsItemListAdapter.OnItemClickListener onItemClickListener = new DetailsItemListAdapter.OnItemClickListener() {

		@Override
		public void onItemClick(BCUser user) {
			Intent intent = new Intent(LikesActivity.this, ProfileActivity.class);
			// The user travels under the "BCUSER" key; the cast succeeds only if BCUser implements
			// Parcelable, otherwise it throws a ClassCastException.
			intent.putExtra("BCUSER", (Parcelable) user);
			startActivity(intent);
			overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads on every resume, so returning from a profile picks up changed follow states.
		updateData();
	}

	private void updateData() {
		// The null check stops a second load from starting while one is in flight; the callback
		// clears the field.
		if (loadDataTask == null) {
			if (dataUrl != null) {
				loadDataTask = new LoadDataTask(dataUrl);
				loadDataTask.execute(dataCallback);
			} else {
				AssertDebug.fail("No data provided for FollowersListActivity");
			}
		}
	}

	private CallbackAsyncTask.Callback<LoadDataTask.Result> dataCallback = new CallbackAsyncTask.Callback<LoadDataTask.Result>() {

		@Override
		public void onFinish(final CallbackAsyncTask<LoadDataTask.Result> task, final LoadDataTask.Result result, final Throwable exception) {
			// Cleared before anything else, so a later resume can start a new load even after a
			// failure.
			loadDataTask = null;

			spinner.setVisibility(View.GONE);

			if (exception == null) {
				// Reverses the list in place, so the user parsed last is shown first.
				Collections.reverse(result.itemsList);
				adapter.setData(result.itemsList);
			} else {
				Log.e(exception);
			}
		}

	};

	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			// Returning false reports the touch as not consumed, so the detector only observes the
			// events.
			return false;
		}
	};
}
