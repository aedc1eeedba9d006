/*
 * Stand-in for com.google.android.gms.plus.Plus of Google Play services, which no registry here serves: the Google+
 * API that a GoogleApiClient is built for.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api API = new Api("plus");

    private Plus() {
    }
}
