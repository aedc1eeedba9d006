/*
 * Stand-in for com.google.android.gcm.GCMBaseIntentService of the GCM client library (in the form the app extends,
 * with the notification picture loader, the app badge and ignore() of the app's own fork), which no registry here
 * serves. It handles the intents that GCMBroadcastReceiver hands on: a REGISTRATION keeps the new id with
 * GCMRegistrar and reports it to onRegistered (or onUnregistered, or onError); a RECEIVE is a push message for
 * onMessage; the app's own action "enlever_notificaions" calls ignore().
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_IGNORE = "enlever_notificaions";
    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * Loads the pictures of notifications; made in onCreate.
     */
    protected PictureLoaderForGcm pictureLoader;

    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pictureLoader = new PictureLoaderForGcm(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(this, registrationId);
                onRegistered(this, registrationId);
            } else if (intent.hasExtra("unregistered")) {
                String oldId = GCMRegistrar.getRegistrationId(this);
                GCMRegistrar.setRegistrationId(this, "");
                onUnregistered(this, oldId);
            } else {
                onError(this, intent.getStringExtra("error"));
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            onMessage(this, intent);
        } else if (ACTION_IGNORE.equals(action)) {
            ignore();
        }
    }

    /**
     * Called when the app asks to drop its notifications; the base keeps none of its own.
     */
    public void ignore() {
    }

    /**
     * Shows count on the app's launcher icon, for launchers that take the badge broadcast; 0 clears it.
     */
    public static void setBadge(Context context, int count) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launchIntent == null ? null : launchIntent.getComponent();
        Intent badgeIntent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        badgeIntent.putExtra("badge_count", count);
        badgeIntent.putExtra("badge_count_package_name", context.getPackageName());
        badgeIntent.putExtra("badge_count_class_name", launcher == null ? null : launcher.getClassName());
        context.sendBroadcast(badgeIntent);
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
