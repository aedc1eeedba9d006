/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver of the GCM client library, which no registry here serves:
 * hands each push broadcast (a REGISTRATION or a RECEIVE) on to the app's GCMBaseIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
    }

    /**
     * The class name of the app's GCMBaseIntentService; the app's receiver names its own.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
