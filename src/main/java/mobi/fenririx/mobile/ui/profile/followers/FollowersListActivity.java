/*
 * Lists either the followers or the followings of one user, chosen by the mode and user_id extras,
 * both of which are required. It fetches the list with LoadDataTask, sorts it by name and hands it
 * to FollowersListAdapter, and the follow button is shown only when someone is logged in. Tapping
 * a row opens ProfileActivity for that user, and the invite button opens an invite dialog for the
 * logged-in user's id.
 */
package mobi.fenririx.mobile.ui.profile.followers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.widget.Spinner;
import mobi.fenririx.mobile.ui.dialogs.invite.InviteFirstDialog;
import mobi.fenririx.mobile.ui.dialogs.invite.InviteUtils;
import mobi.fenririx.mobile.ui.profile.ProfileActivity;
import mobi.fenririx.valentine.R;

public class FollowersListActivity extends BcamDefaultActivity {

	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_MODE = "mode";
	public static final int MODE_FOLLOWERS = 1;
	public static final int MODE_FOLLOWINGS = 2;

	private int mode;
	private String userId;
	private FollowersListAdapter adapter;
	private Spinner spinner;
	private LoadDataTask loadDataTask;
	private CallbackAsyncTask.Callback<LoadDataTask.Result> dataCallback = new CallbackAsyncTask.Callback<LoadDataTask.Result>() {

		@Override
		public void onFinish(CallbackAsyncTask<LoadDataTask.Result> task, LoadDataTask.Result result, Throwable throwable) {
			// Clearing loadDataTask lets the next updateData start a new load. On error the
			// spinner is hidden and the current list stays as it was.
			loadDataTask = null;
			spinner.setVisibility(View.GONE);
			if (throwable == null){
				Collections.sort(result.itemsList, nameComparator);
				adapter.setData(result.itemsList);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followers_activity);
		Intent intent = getIntent();
		// A value of -1 marks a missing mode extra. A value other than 1 or 2 passes this check
		// but fails at the title switch.
		mode = intent.getIntExtra(EXTRA_MODE, -1);
		if (mode == -1){
			throw new IllegalArgumentException();
		}
		userId = intent.getStringExtra(EXTRA_USER_ID);
		if (userId == null){
			throw new IllegalArgumentException();
		}

		View inviteButton = findViewById(R.id.inviteButton);
		inviteButton.setOnClickListener(inviteButtonClickListener);

		adapter = new FollowersListAdapter(this, onItemClickListener);
		Auth auth = App.getAuthStatic();
		// The flag is set before any data arrives, so every row built by setData gets it.
		adapter.setShowFollowButton(auth.isLoggedIn());
		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);
		ImageView back = (ImageView) findViewById(R.id.topPanel).findViewById(R.id.backButton);
        back.setOnClickListener(backClickListener);

		spinner = (Spinner) findViewById(R.id.progress);

		final String title;
		switch (mode) {
		case MODE_FOLLOWERS:
			title = "Followers";
			break;
		case MODE_FOLLOWINGS:
			title = "Following";
			break;
		default:
			throw new IllegalStateException();
		}
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);

		updateData();
	}

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
		}
	};

	private FollowersListAdapter.OnItemClickListener onItemClickListener =
			new FollowersListAdapter.OnItemClickListener() {

		@Override
		public void onItemClick(BCUser user) {
			Intent intent = new Intent(FollowersListActivity.this, ProfileActivity.class);
			// The user travels as a Parcelable under BCUSER, so the cast requires BCUser to
			// implement Parcelable.
			intent.putExtra("BCUSER", (Parcelable) user);
			startActivity(intent);
			overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
		}
	};

	/**
	 * onResume follows onCreate, so both call updateData. The null check there keeps the second
	 * call from starting another load while the first is still running, and later resumes reload
	 * the list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateData();
	}

	private void updateData() {
		if (loadDataTask == null){
			int type;
			switch (mode) {
			case MODE_FOLLOWERS:
				type = LoadDataTask.FOLLOWERS;
				break;
			case MODE_FOLLOWINGS:
				type = LoadDataTask.FOLLOWINGS;
				break;
			default:
				throw new IllegalStateException();
			}
			loadDataTask = new LoadDataTask(userId, type);
			loadDataTask.execute(dataCallback);
		}
	}

	private View.OnClickListener inviteButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The invite intent carries the logged-in user's id as a decimal string.
			InviteFirstDialog inviteFirstDialog = new InviteFirstDialog(FollowersListActivity.this,
			InviteUtils.createInviteIntent(FollowersListActivity.this,
						Long.toString(App.getAuthStatic().getUserId())));
			inviteFirstDialog.setFlurryEventName("Invite");
			inviteFirstDialog.show();
		}
	};

	// Users without a name come first, the rest are sorted case-insensitively
	private static final Comparator<BCUser> nameComparator = new Comparator<BCUser>(){
		@Override
		public int compare(BCUser lhs, BCUser rhs) {
			// For example, the names bob, null and Alice sort as null, Alice, bob, and two null
			// names compare as equal.
			return lhs.name == null && rhs.name != null ? -1 :
				lhs.name != null && rhs.name == null ? 1 :
					lhs.name == null && rhs.name == null ? 0 :
						lhs.name.compareToIgnoreCase(rhs.name);
		}
	};

}
