/*
 * Points the GCM broadcast receiver at GcmIntentServiceValentine, which then handles incoming GCM
 * intents.
 */
package mobi.fenririx.mobile.common;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GcmBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GcmIntentServiceValentine.class.getName();
    }

}
