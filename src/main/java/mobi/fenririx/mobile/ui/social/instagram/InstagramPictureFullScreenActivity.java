/*
 * Shows one Instagram picture full screen and adds a heart button that turns it into a posted
 * card. Tapping the button, for a logged-in non-phantom user, starts PostCardService with the
 * picture and a fresh request key and shows a blocking progress dialog. The two message handlers
 * react only to results carrying that key: success opens the game screen with the new card and
 * closes this one, while failure just closes the dialog.
 */
package mobi.fenririx.mobile.ui.social.instagram;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.UUID;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.post.CardPostFailed;
import mobi.fenririx.mobile.model.card.post.CardPosted;
import mobi.fenririx.mobile.model.card.post.PostCardParams;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.ui.common.PictureFullScreenGenericActivity;
import mobi.fenririx.mobile.ui.dialogs.ProgressDialog;
import mobi.fenririx.mobile.ui.game_of_likes.game.GameOfLikesActivity;
import mobi.fenririx.valentine.R;

public class InstagramPictureFullScreenActivity extends PictureFullScreenGenericActivity {
	private ProgressDialog progressDialog;
	private String sendCardRequestKey;
	private String postedCardId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup bottomPanel = (ViewGroup) findViewById(R.id.bottomPanel);
		// INVISIBLE rather than GONE, so the edit icon still takes up its space in the panel.
		bottomPanel.findViewById(R.id.editIcon).setVisibility(View.INVISIBLE);
		ImageView playButton = new ImageView(this);
		playButton.setImageResource(R.drawable.heart_game_1_1_b);
		playButton.setOnClickListener(onPlayClickListener);
		// These params assume the bottom panel is a RelativeLayout; the button sits centered
		// horizontally, 25 dp (converted to pixels) above the bottom.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin = Ui.toPixels(this, 25);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bottomPanel.addView(playButton, layoutParams);
	}

	private View.OnClickListener onPlayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CommonApp commonApp = CommonApp.Util.getCommonApp(getApplicationContext());
			Auth auth = commonApp.getAuth();
			if (auth.isLoggedInNotPhantom()) {
				Uri source;
				// A local file name wins over the remote URL; with neither, nothing is posted.
				if (getImageFileName() != null) 
					source = Uri.parse(getImageFileName());
				else if (getImageUrl() != null) 
					source = Uri.parse(getImageUrl());
				else
					source = null;
				
				if (source != null) {
					PostCardParams postCardParams = new PostCardParams(false, false, false);
					postCardParams.postOriginal = true;
					
					CardData cardData = new CardData();
					cardData.origin = 5;
					cardData.source = source;
					cardData.sourceService = 2;
					cardData.sourceServiceShareId = getSourceServiceShareId();
					Intent intent = new Intent(getApplicationContext(), PostCardService.class);
					intent.putExtra("action", 0);
					intent.putExtra("card", cardData);
					intent.putExtra("params", postCardParams);
					// A new random key for each tap; the handlers compare against it, so results
					// for earlier taps or other requests are ignored.
					sendCardRequestKey = UUID.randomUUID().toString();
					intent.putExtra("request_id", sendCardRequestKey);
					startService(intent);
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(InstagramPictureFullScreenActivity.this);
					}
					progressDialog.setMessage(R.string.uploading_dialog_message);
					// Not cancelable, so the dialog stays until a matching posted or failed
					// message arrives.
					progressDialog.setCancelable(false);
					progressDialog.show();
				} else {
					AssertDebug.fail();
				}
			}
		}
	};
	
	private Handler<CardPosted> cardPostedHandler = new Handler<CardPosted>(CardPosted.class) {
		@Override
		protected void handle(CardPosted message) {
			if (message.requestKey.equals(sendCardRequestKey)) {
				progressDialog.dismiss();
				
				postedCardId = message.postedCardId;
				Intent intent = new Intent(InstagramPictureFullScreenActivity.this, GameOfLikesActivity.class);
				intent.putExtra("game_mode", GameOfLikesActivity.GameMode.FROM_START);
				intent.putExtra("card_to_repost_id", postedCardId);
				intent.putExtra("show_confirm_exit_dialog", true);
				startActivity(intent);
				// Finishing removes this screen, so going back from the game does not return here.
				finish();
			}
		}
	};
	private Handler<CardPostFailed> cardPostFailedHandler = new Handler<CardPostFailed>(CardPostFailed.class) {
		@Override
		protected void handle(CardPostFailed message) {
			// On failure the user stays on this screen and can tap the heart again, which starts a
			// new request with a new key.
			if (message.requestKey.equals(sendCardRequestKey)) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	};
}
