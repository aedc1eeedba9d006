package mobi.fenririx.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;

import mobi.fenririx.mobile.common.R;

/**
 * Starts and finishes activities with the app's transitions: a new screen pulls in from the right,
 * a closing one pulls out to the right.
 */
public final class Activities {
    private Activities() {
    }

    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
    }

    public static void startActivityNoAnimation(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
    }
}
