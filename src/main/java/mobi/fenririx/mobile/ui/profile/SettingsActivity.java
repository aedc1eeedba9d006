/*
 * Settings screen that logs in to or out of Facebook, Instagram, Odnoklasniki and Vkontakte, and
 * toggles sharing likes to the Facebook timeline. Clicking a service row only starts a login,
 * while its side button starts a login or asks to confirm a logout. Login activities report back
 * through onActivityResult, told apart by request codes 1 to 3. Each result is first handed to the
 * Facebook session. onLogInChanged sets each button's icon, login_1 for logged in and login_2 for
 * logged out. It also refreshes the instagram field, which the Instagram confirm dialog and result
 * handling use.
 */
package mobi.fenririx.mobile.ui.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.auth.LoggedInChanged;
import mobi.fenririx.mobile.model.social.facebook.FacebookSessionStatusBroadcast;
import mobi.fenririx.mobile.model.social.facebook.FacebookSessionStatusCallback;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.model.social.instagram.Instagram;
import mobi.fenririx.mobile.model.social.odnoklasinki.Odnoklasniki;
import mobi.fenririx.mobile.model.social.vkontakte.Vkontakte;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;
import mobi.fenririx.mobile.ui.social.instagram.InstagramAuthWebActivity;
import mobi.fenririx.mobile.ui.social.odnoklasniki.OdnoklasnikiAuthActivity;
import mobi.fenririx.mobile.ui.social.odnoklasniki.albums.OdnoklasnikiAlbumsActivity;
import mobi.fenririx.mobile.ui.social.vkontakte.VkontakteAuthActivity;
import mobi.fenririx.mobile.ui.social.vkontakte.albums.VkontakteAlbumsActivity;
import mobi.fenririx.valentine.R;

public class SettingsActivity extends BcamDefaultActivity {
	
	private CheckBox facebookShareLikes;

	/**
	 * Request codes for the login activities; onActivityResult compares against these to tell
	 * which one returned.
	 */
	private static final int INSTAGRAM_AUTH_REQUEST_CODE = 1;
	private static final int ODNOKLASNIKI_AUTH_REQUEST_CODE = 2;
	private static final int VKONTAKTE_AUTH_REQUEST_CODE = 3;
	private View instagramSetting;
	private ImageView instagramLogoutButton;
	private ImageView odnoklassnikiLogoutButton;
	private ImageView facebookToggleLoginButton;
	private Instagram instagram;

	private final OnClickListener onFacebookToggleLoginButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Auth auth = App.getAuthStatic();
			// With a Facebook login, a confirm dialog leads to logout; with any other login type,
			// the Facebook login dialog opens.
			if (auth.getLoginType() == Auth.LoginType.FACEBOOK) {
				AlertDialog dialog = showLogoutDialog();
				dialog.setPositiveButton(R.string.dialog_logOutButton, onConfirmExitDialogConfirmPressedListener);
				dialog.show();
			} else {
				Session.StatusCallback callback = new FacebookSessionStatusCallback(auth, "Setting");
				FacebookUtils.showLoginDialog(SettingsActivity.this, callback);
			}	    

		}
	};

	private View.OnClickListener onFacebookLoginListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Auth auth = App.getAuthStatic();
			if (auth.getLoginType() != Auth.LoginType.FACEBOOK) {
				Session.StatusCallback callback = new FacebookSessionStatusCallback(auth, "Setting");
				FacebookUtils.showLoginDialog(SettingsActivity.this, callback);
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener onShareLikesCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The checkbox means share, and the stored flag means skip, so the value is inverted
			// here and again when onCreate reads it.
			FacebookUtils.setSkipTimeLine(SettingsActivity.this, !isChecked);
		}
	};

	private View.OnClickListener instagramLoginListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// When logged out, a row click reuses the logout button's listener, which opens the
			// login screen in that state.
			if (!Instagram.instance(getApplicationContext()).isLoggedIn()) {
				instagramLogoutListener.onClick(v);
			}
		}
	};

	private View.OnClickListener instagramLogoutListener = new OnClickListener() {
		private DialogInterface.OnClickListener onConfirmInstagramLogout = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				instagram.logout();
				instagramLogoutButton.setImageResource(R.drawable.login_2);
			}
		};

		@Override
		public void onClick(View v) {
			// Sets the instagram field before use, so the confirm callback and onActivityResult
			// act on the same instance.
			instagram = Instagram.instance(getApplicationContext());
			if (instagram.isLoggedIn()) {
				AlertDialog dialog = showLogoutDialog();
				dialog.setPositiveButton(R.string.dialog_logOutButton, onConfirmInstagramLogout);
				dialog.show();
			} else {
				Intent intent = new Intent(SettingsActivity.this, InstagramAuthWebActivity.class);
				startActivityForResult(intent, INSTAGRAM_AUTH_REQUEST_CODE);
				overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
			}
		}
	};

	private View.OnClickListener odnoklassnikiLoginListener = new OnClickListener() {
		private DialogInterface.OnClickListener onConfirmOdnoklassnikiLogout = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Odnoklasniki.implementation().clearAuthData();
				odnoklassnikiLogoutButton.setImageResource(R.drawable.login_2);
			}
		};

		@Override
		public void onClick(View v) {
			// This listener is bound only to the Odnoklasniki row, so the row both logs in and
			// asks to confirm a logout.
			if (Odnoklasniki.implementation().isLoggedIn()) {
				AlertDialog dialog = showLogoutDialog();
				dialog.setPositiveButton(R.string.dialog_logOutButton, onConfirmOdnoklassnikiLogout);
				dialog.show();
			} else {
				Intent intent = new Intent(SettingsActivity.this, OdnoklasnikiAuthActivity.class);
				startActivityForResult(intent, ODNOKLASNIKI_AUTH_REQUEST_CODE);
				overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
			}
		}
	};

	public void onVkontakteClick(View view) {
		startActivityForResult(new Intent(this, VkontakteAuthActivity.class), VKONTAKTE_AUTH_REQUEST_CODE);
	}

	private final OnClickListener onBackClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
		}
	};

	/**
	 * Receives Facebook session status after onActivityResult registers it for a session that is
	 * not yet open; an open session logs in through Auth.
	 */
	private final Handler<FacebookSessionStatusBroadcast> facebookSessionStatusHandler = new Handler<FacebookSessionStatusBroadcast>(
			FacebookSessionStatusBroadcast.class, false) {

		@Override
		protected void handle(FacebookSessionStatusBroadcast message) {
			if (message.exception == null) {
				if (message.session.isOpened()) {
					App.getAuthStatic().facebookLogIn(message.session.getAccessToken(),
							message.session.getExpirationDate().getTime(), "SettingsActivity");
				} else {
					Log.d("Session state: " + message.state.name());
				}
			} else {
				Log.d("Main activity FB login exception: " + message.exception.getMessage());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up on the inflated layout before setContentView, so listeners and icons
		// are ready when it is shown.
		View content = getLayoutInflater().inflate(R.layout.settings_layout, null);

		View facebookSetting = content.findViewById(R.id.facebook);
		facebookSetting.setOnClickListener(onFacebookLoginListener);
		facebookToggleLoginButton = (ImageView) content.findViewById(R.id.facebook_toggle_login);
		facebookToggleLoginButton.setOnClickListener(onFacebookToggleLoginButtonClickListener);

		instagramSetting = content.findViewById(R.id.instagram);
		instagramSetting.setOnClickListener(instagramLoginListener);
		instagramLogoutButton = (ImageView) content.findViewById(R.id.instagram_logout);
		instagramLogoutButton.setOnClickListener(instagramLogoutListener);

		View odnokladnikiSetting = content.findViewById(R.id.odnoklassniki);
		odnokladnikiSetting.setOnClickListener(odnoklassnikiLoginListener);
		odnoklassnikiLogoutButton = (ImageView) content.findViewById(R.id.odnoklassniki_logout);

		facebookShareLikes = (CheckBox) content.findViewById(R.id.facebook_share_likes);
		facebookShareLikes.setPadding(facebookShareLikes.getPaddingLeft() + Ui.toPixels(this, 0),
				facebookShareLikes.getPaddingTop(), facebookShareLikes.getPaddingRight(),
				facebookShareLikes.getPaddingBottom());
		// The checkbox state is set before its listener is attached, so this initial value is not
		// written back to the stored flag.
		facebookShareLikes.setChecked(!FacebookUtils.isSkipTimeLine(this));
		facebookShareLikes.setOnCheckedChangeListener(onShareLikesCheckBoxListener);
		// Needs the three button fields set above, and also sets the instagram field used later.
		onLogInChanged();

		View backButton = content.findViewById(R.id.backButton);
		backButton.setOnClickListener(onBackClick);

		setContentView(content);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result, whatever its request code, goes to the Facebook session first. An open
		// session logs into Auth only if there is no non-phantom login yet. Otherwise the status
		// handler is registered to wait for a later state.
		Session session = FacebookUtils.getSession(getApplicationContext());
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
			if (session.isOpened()) {
				if (!App.getAuthStatic().isLoggedInNotPhantom()) {
					App.getAuthStatic().facebookLogIn(session.getAccessToken(), session.getExpirationDate().getTime(),
							"SettingsActivity");
				}
			} else {
				Log.d("Sessoin state: " + session.getState().name());

				facebookSessionStatusHandler.register();
			}
		}

		if (requestCode == INSTAGRAM_AUTH_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				String token = data.getStringExtra("token");
				String error = data.getStringExtra("error");
				if (error != null) {
					Log.e(error);
				}
				if (token != null) {
					// Relies on the instagram field set by onLogInChanged in onCreate or by the
					// logout listener.
					instagram.login(token);
					FlurryAgent.logEvent("Login to Instagram");
					onLogInChanged();
				}
			}
		}

		if (requestCode == ODNOKLASNIKI_AUTH_REQUEST_CODE && resultCode == RESULT_OK) {
			String accessToken = data.getStringExtra(OdnoklasnikiAuthActivity.RESULT_EXTRA_ACCESS_TOKEN);
			if (accessToken != null) {
				Odnoklasniki.implementation().setAuthData(accessToken, data.getStringExtra(OdnoklasnikiAuthActivity.RESULT_EXTRA_TOKEN_TYPE),
						data.getStringExtra(OdnoklasnikiAuthActivity.RESULT_EXTRA_REFRESH_TOKEN));
				onLogInChanged();
				startActivity(new Intent(this, OdnoklasnikiAlbumsActivity.class));
			} else {
				Log.e(data.getStringExtra(OdnoklasnikiAuthActivity.RESULT_EXTRA_ERROR));
			}
		}

		if (requestCode == VKONTAKTE_AUTH_REQUEST_CODE && resultCode == RESULT_OK) {
			String token = data.getStringExtra(VkontakteAuthActivity.RESULT_EXTRA_TOKEN);
			if (token != null) {
				// A missing expiry extra becomes 0. Unlike the other services, no icon refresh
				// follows, and the albums screen opens at once.
				Vkontakte.setAuthData(token, data.getLongExtra(VkontakteAuthActivity.RESULT_EXTRA_EXPIRES, 0),
						data.getStringExtra(VkontakteAuthActivity.RESULT_EXTRA_USER_ID));
				startActivity(new Intent(this, VkontakteAlbumsActivity.class));
			} else {
				Log.e(data.getStringExtra(VkontakteAuthActivity.RESULT_EXTRA_ERROR));
			}
		}
	}

	/**
	 * Builds the shared confirm dialog with only a cancel button and does not show it; callers add
	 * the logout action and call show.
	 */
	private AlertDialog showLogoutDialog() {
		AlertDialog dialog = new AlertDialog(this);
		dialog.setMessage(R.string.confirmLogout_dialogMessage);
		dialog.setNegativeButton(R.string.dialog_cancelButton, null);
		return dialog;
	}

	private void onLogInChanged() {
		Auth auth = App.getAuthStatic();
		// The Facebook icon here depends on the login type alone, while the LoggedInChanged
		// handler also requires isLoggedIn.
		if (auth.getLoginType() == Auth.LoginType.FACEBOOK) {
			facebookToggleLoginButton.setImageResource(R.drawable.login_1);
		} else {
			facebookToggleLoginButton.setImageResource(R.drawable.login_2);
		}
		
		instagram = Instagram.instance(getApplicationContext());
		if (instagram.isLoggedIn()) {
			instagramLogoutButton.setImageResource(R.drawable.login_1);
		} else {
			instagramLogoutButton.setImageResource(R.drawable.login_2);
		}

		if (Odnoklasniki.implementation().isLoggedIn()) {
			odnoklassnikiLogoutButton.setImageResource(R.drawable.login_1);
		} else {
			odnoklassnikiLogoutButton.setImageResource(R.drawable.login_2);
		}
	}

	private DialogInterface.OnClickListener onConfirmExitDialogConfirmPressedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The icon turns to logged out before Auth.logout runs, without waiting for the
			// LoggedInChanged message.
			facebookToggleLoginButton.setImageResource(R.drawable.login_2);
			App.getAuthStatic().logout();
		}
	};

	private final Handler<LoggedInChanged> loggedInChangedHandler = new Handler<LoggedInChanged>(
			LoggedInChanged.class) {
		@Override
		protected void handle(LoggedInChanged message) {
			Auth auth = App.getAuthStatic();
			if (auth.isLoggedIn() && auth.getLoginType() == Auth.LoginType.FACEBOOK) {
				facebookToggleLoginButton.setImageResource(R.drawable.login_1);
			} else {
				facebookToggleLoginButton.setImageResource(R.drawable.login_2);
			}
		};

	};
}
