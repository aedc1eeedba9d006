/*
 * Stand-in for com.google.android.gcm.GCMRegistrar of the GCM client library, which no registry here serves. There is
 * no push service to register with: register() makes a registration id of its own and hands it to the app as the
 * push service would, as a REGISTRATION broadcast to the app's GCMBroadcastReceiver, which starts the app's
 * GCMBaseIntentService with it. The id and the "registered on server" flag are kept in the app's preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String PREFERENCES = "gcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_REGISTERED_ON_SERVER = "registered_on_server";

    private GCMRegistrar() {
    }

    /**
     * The stand-in push works on every device, so this never throws UnsupportedOperationException.
     */
    public static void checkDevice(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, "standin-" + UUID.randomUUID());
        context.sendBroadcast(intent);
    }

    /**
     * The id kept by the last registration, or "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean(KEY_REGISTERED_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(KEY_REGISTERED_ON_SERVER, flag).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
