/*
 * Hosts a dialog that asks the user to rate the app. onCreate calls showDialog, and onCreateDialog
 * builds a RateDialog with a dismiss listener. Every dismissal raises a counter in default shared
 * preferences and finishes the activity. Choosing to rate opens the store page and sets the
 * "rate_dialog_shown" flag.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;

public class RateDialogActivity extends BcamDefaultActivity {
    /**
     * Adds 5 to the stored count, starting from 3 when none is stored: the first dismissal stores
     * 8, the next 13.
     */
    private static void setLater(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int cnt = prefs.getInt("rate_dialog_cnt", 3);
        prefs.edit().putInt("rate_dialog_cnt", cnt + 5).apply();
    }

    private static void setShown(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        edit.putBoolean("rate_dialog_shown", true);
        edit.apply();
    }

    private static class RateDialog extends AlertDialog {
        private final DialogInterface.OnClickListener onRateAccepted = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FlurryAgent.logEvent("Rate pressed");
                // Builds a market: URI from the running package name, so the store page always
                // matches the installed app.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + RateDialog.this.getContext().getApplicationContext()
                                .getPackageName()));
                RateDialog.this.getContext().startActivity(intent);
                RateDialogActivity.setShown(RateDialog.this.getContext());
            }
        };

        /**
         * Declining does nothing here; the dismiss listener still raises the counter.
         */
        private final DialogInterface.OnClickListener onRateDeclined = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        public RateDialog(final Context context) {
            super(context);
            this.setContent(R.layout.rate_dialog_content);
            // The rate action is attached to the negative button and the decline action to the
            // positive one.
            this.setNegativeButton(R.string.rateDialog_rate, onRateAccepted);
            this.setPositiveButton(R.string.rateDialog_no, onRateDeclined);
        }
    }

    private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs whichever way the dialog closes, then ends the activity, which exists only to
            // host the dialog.
            setLater(RateDialogActivity.this);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        useRoundedCorners = false;
        super.onCreate(savedInstanceState);
        showDialog(0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = new RateDialog(this);
        d.setOnDismissListener(onDismissListener);
        return d;
    }
}
