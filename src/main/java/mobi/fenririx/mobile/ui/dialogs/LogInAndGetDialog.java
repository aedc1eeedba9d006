/*
 * Once the Facebook session opens, hands its access token and expiry to the app's Auth as a
 * Facebook log-in and closes the dialog; the one button starts that log-in through FacebookUtils
 * with statusCallback as its listener.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.facebook.Session;
import com.facebook.SessionState;

import mobi.fenririx.common.Log;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;

/**
 * Offers the log-in that unlocks a decoration: a Facebook log-in, which, once the session opens,
 * logs the user in to the app and closes the dialog.
 */
public class LogInAndGetDialog extends Dialog {
    private final Context context;

    public LogInAndGetDialog(Context context) {
        super(context, R.style.DialogTheme);
        this.context = context;
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.log_in_and_get_dialog);
        findViewById(R.id.login_with_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context given to the constructor must be an Activity, or this cast fails.
                FacebookUtils.showLoginDialog((Activity) LogInAndGetDialog.this.context, statusCallback);
            }
        });
    }

    /**
     * Called on each session state change; an error is only logged and leaves the dialog open, and
     * a session not yet opened does nothing, so only an opened session logs in.
     */
    private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (exception != null) {
                Log.d("FB exception " + exception.getMessage());
            } else if (session.isOpened()) {
                // Date.getTime gives the expiry in milliseconds since the epoch.
                CommonApp.Util.getCommonApp(context).getAuth().facebookLogIn(session.getAccessToken(),
                        session.getExpirationDate().getTime(), "Log in and get");
                dismiss();
            }
        }
    };
}
