/*
 * Decides, when a follower or achievement event arrives, whether to open the +1 prompt. It reads
 * the current user's profile, checks the "plus_dialog_shown" preference and exact-count triggers,
 * and then logs the trigger and starts PlusDialogActivity after a delay.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.model.social.bcam.UserAchievement;

public class PromoteUtils {

    public static void showForEvent(Context context, String event) {
        boolean showPlus = false;

        BCUser user = Profile.getInstance(context).getProfile();
        // Nobody logged in: no profile, so no count to trigger on.
        if (user == null) {
            return;
        }

        // Events other than these two never show the prompt.
        if ("app_new_follower".equals(event)) {
            showPlus = !isPlusShown(context) && followersTrigger(user.followersCount);
        } else if ("app_new_achievement".equals(event)) {
            showPlus = !isPlusShown(context) && achievementTrigger(user.achievements);
        }

        if (showPlus) {
            logTrigger(event);
            showWithDelay(context);
        }
    }

    private static void logTrigger(String event) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", event);
        FlurryAgent.logEvent("Show +1", params);
    }

    private static boolean isPlusShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("plus_dialog_shown", false);
    }

    private static boolean achievementTrigger(UserAchievement[] achievements) {
        // Fires only at exactly 5 or 7 achievements, so passing over these counts does not
        // trigger; null means no trigger.
        return achievements != null && (achievements.length == 5 || achievements.length == 7);
    }

    private static boolean followersTrigger(int followersCount) {
        // Exact matches only: a user at 10 or 15 followers triggers, and one at 11 does not.
        return followersCount == 10 || followersCount == 15;
    }

    private static void showWithDelay(final Context context) {
        // Posts to the main looper, so this can be called from any thread that has a context.
        Handler h = new Handler(context.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(context, PlusDialogActivity.class);
                context.startActivity(i);
            }
        }, 3000);
    }

}
