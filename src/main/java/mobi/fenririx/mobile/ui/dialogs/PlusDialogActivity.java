/*
 * Hosts a dialog that offers a Google +1 button for the app's store page. onCreate builds a
 * GoogleApiClient with the Plus API and calls showDialog, which makes onCreateDialog build the
 * dialog with a dismiss listener. A +1 click marks the prompt as shown in default shared
 * preferences and then dismisses the dialog. Every dismissal raises a stored counter and finishes
 * the activity. The API client is connected in onStart and disconnected in onStop. A failed
 * connection with a resolution starts that resolution once, and the result for request code 0
 * reconnects.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusOneButton;

import mobi.fenririx.common.Log;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;

public class PlusDialogActivity extends BcamDefaultActivity {
    /**
     * Adds 5 to the stored count, starting from 5 when none is stored: the first dismissal stores
     * 10, the next 15.
     */
    private static void setLater(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int cnt = prefs.getInt("plus_dialog_cnt", 5);
        prefs.edit().putInt("plus_dialog_cnt", cnt + 5).apply();
    }

    private static void setShown(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        edit.putBoolean("plus_dialog_shown", true);
        edit.apply();
    }

    private static class PlusDialog extends Dialog {

        private PlusOneButton mPlusOneButton;

        private final int REQUEST_CODE_PLUS_ONE = 10;
        private String URL;

        private Activity parentActivity;

        public PlusDialog(Activity parentActivity) {
            super(parentActivity, R.style.DialogTheme);

            this.URL = "https://play.google.com/store/apps/details?id=mobi.fenririx.mobile";
            String packageName = parentActivity.getApplicationContext().getPackageName();
            // Prefers the running package's store page; the fixed URL above is used only when the
            // package name is null.
            if (packageName != null) {
                this.URL = "https://play.google.com/store/apps/details?id=" + packageName;
            }

            this.parentActivity = parentActivity;
            setCanceledOnTouchOutside(true);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            View content = getLayoutInflater().inflate(R.layout.plus_dialog_content, null);
            ((TextView) content.findViewById(R.id.message)).setText(Html.fromHtml(getContext().getString(R.string.gplus_message)));

            mPlusOneButton = (PlusOneButton) content.findViewById(R.id.plus_one_button);
            // The listener gets the +1 intent from the button, so the click is handled in
            // clickListener below.
            mPlusOneButton.initialize(URL, clickListener);

            setContentView(content);
        }

        private PlusOneButton.OnPlusOneClickListener clickListener = new PlusOneButton.OnPlusOneClickListener() {

            @Override
            public void onPlusOneClick(Intent intent) {
                // A null intent is ignored, and the dialog stays open.
                if (intent != null) {
                    setShown(getContext());

                    Log.d("Plus clicked: " + intent.toString());
                    FlurryAgent.logEvent("Plus one click");
                    // Uses the parent activity so the result goes back to it; onActivityResult
                    // there reacts only to code 0, so code 10 is ignored.
                    parentActivity.startActivityForResult(intent, REQUEST_CODE_PLUS_ONE);
                    // Dismissing also runs the activity's dismiss listener, so the counter is
                    // raised even after a click.
                    dismiss();
                }
            }
        };

    }

    private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs on every way the dialog closes, then ends the host activity, which exists only
            // to show the dialog.
            setLater(PlusDialogActivity.this);
            finish();
        }
    };

    private GoogleApiClient googleApiClient;

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
        }

        @Override
        public void onConnectionSuspended(int i) {
        }
    };
    private GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // mIntentInProgress stops a second resolution from starting while one is open;
            // failures without a resolution are left alone.
            if (!mIntentInProgress && connectionResult.hasResolution()) {
                try {
                    mIntentInProgress = true;
                    startIntentSenderForResult(connectionResult.getResolution().getIntentSender(),
                            0, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    // The resolution could not start, so the flag is cleared and a fresh
                    // connection is tried.
                    mIntentInProgress = false;
                    googleApiClient.connect();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        useRoundedCorners = false;
        super.onCreate(savedInstanceState);
        googleApiClient = new GoogleApiClient.Builder(getApplicationContext(), connectionCallbacks, onConnectionFailedListener)
                .addApi(Plus.API).build();
        // Id 0 is passed to onCreateDialog, which ignores it and always builds a PlusDialog.
        showDialog(0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = new PlusDialog(this);
        d.setOnDismissListener(onDismissListener);
        return d;
    }

    private boolean mIntentInProgress;

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Only the connection resolution uses request code 0; it clears the flag and reconnects
        // unless a connect is already under way.
        if (requestCode == 0) {
            mIntentInProgress = false;
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        googleApiClient.registerConnectionCallbacks(connectionCallbacks);
        googleApiClient.registerConnectionFailedListener(onConnectionFailedListener);
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        googleApiClient.disconnect();
        googleApiClient.unregisterConnectionCallbacks(connectionCallbacks);
        googleApiClient.unregisterConnectionFailedListener(onConnectionFailedListener);
    }

}
