/*
 * Shows the comments of one Graph post and lets the user add one. onCreate reads the post id from
 * the intent and starts LoadCommentsTask at once. It then builds the list, the comment box with
 * the user's saved avatar, and the send and back buttons. The load callback hides the progress
 * spinner and fills the list adapter, or on failure retries with a shortened id. Sending runs
 * CommentSendTask for the current postId, which a retry may already have shortened.
 */
package mobi.fenririx.mobile.ui.feed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.widget.Spinner;
import mobi.fenririx.valentine.R;

public class FeedCommentsActivity extends BcamDefaultActivity
{
	/**
	 * Intent extra key holding the Graph id whose comments are shown; without it the activity
	 * finishes at once.
	 */
	public static final String FACEBOOK_POST_ID = "facebook_post_id";

	private static final String SEGMENT_PREFERENCES_FILE_NAME = "ui.profile";
	private static final String AVATAR_KEY = "avatar_path";


	private FeedCommentsListAdapter adapter;
	private LoadCommentsTask loadCommentsTask;
	private EditText edit;
	private Spinner spinner;
	private ImageView sendButton;

	private String postId;

	private final CallbackAsyncTask.Callback<LoadCommentsTask.Result> loadCommentsTaskController = new CallbackAsyncTask.Callback<LoadCommentsTask.Result>() {
		@Override
		public void onFinish(CallbackAsyncTask<LoadCommentsTask.Result> task, LoadCommentsTask.Result result, Throwable exception) {

			spinner.setVisibility(View.INVISIBLE);
			loadCommentsTask = null;
			if (exception == null) {

				if (result.commentsList != null)
					adapter.setData(result.commentsList);
			} else {
				// retry with the part of the id after the first '_'
				int index = postId.indexOf("_");
				// Retries only while an underscore sits after the first character: 123_456 becomes
				// 456, which has none, so a second failure is logged and loading stops.
				if (index > 0) {
					String newId = postId.substring(index+1, postId.length());
					// postId itself is replaced, not just the request URL, so later sends and
					// retries use the shortened id.
					postId = newId;
					loadCommentsTask = new LoadCommentsTask("https://graph.facebook.com/" + newId + "?fields=comments&access_token=" + FacebookUtils.getAccessToken(App.context()));

					loadCommentsTask.execute(loadCommentsTaskController);
				} else {
					Log.e(exception);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the activity is opened from a push notification, the click is reported to Flurry
		// with its notification type.
		if (getIntent().getBooleanExtra("notifications", false)) {
			HashMap<String,String> params = new HashMap<String, String>();
			String type = getIntent().getStringExtra("notifications_type");
			params.put("type", type);
			FlurryAgent.logEvent("Push Notification Clicked", params);
		}

		postId = getIntent().getStringExtra(FACEBOOK_POST_ID);
		if (postId == null) {
			AssertDebug.fail();
			finish();
			return;
		}

		loadCommentsTask = new LoadCommentsTask("https://graph.facebook.com/" + postId + "?fields=comments&access_token=" + FacebookUtils.getAccessToken(App.context()));

		loadCommentsTask.execute(loadCommentsTaskController);


		View content = getLayoutInflater().inflate(R.layout.feed_comments_activity, null);
		ListView listView;
		listView = (ListView) content.findViewById(R.id.listView);
		adapter = new FeedCommentsListAdapter(content.getContext());
		listView.setAdapter(adapter);

		{
			ImageView back = (ImageView)content.findViewById(R.id.topPanel).findViewById(R.id.backButton);
			back.setOnClickListener(backClickListener);
		}

		edit = (EditText) content.findViewById(R.id.newComment);

		SharedPreferences preferences = getSharedPreferences(SEGMENT_PREFERENCES_FILE_NAME, MODE_PRIVATE);

		ImageView avatar = (ImageView) content.findViewById(R.id.itemAvatar);

		String avatarPath = preferences.getString(AVATAR_KEY, null);
		// The image beside the comment box is decoded from the file path stored under avatar_path
		// in the ui.profile preferences.
		Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
		avatar.setImageBitmap(bitmap);
		spinner = (Spinner)content.findViewById(R.id.progress);

		sendButton = (ImageView) content.findViewById(R.id.sendButton);
		sendButton.setOnClickListener(sendButtonListener);

		setContentView(content);
	}

	private View.OnClickListener sendButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
			// The box is cleared and the keyboard hidden straight away, without waiting for the
			// send to finish; null is passed as the callback.
			new CommentSendTask(postId, edit.getText().toString()).execute(null);

			edit.setText("");
			//hide keyboard
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(edit.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
    };

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	    // Called after super so the closing transition replaces the default one; the back button
	    // uses the same pair of animations.
	    overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
	}


	private View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();

			overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
		}
	};

}
