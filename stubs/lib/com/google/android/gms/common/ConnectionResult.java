/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services, which no registry here serves:
 * a failed connection, with the intent that may resolve it.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    private final PendingIntent resolution;

    public ConnectionResult(PendingIntent resolution) {
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
