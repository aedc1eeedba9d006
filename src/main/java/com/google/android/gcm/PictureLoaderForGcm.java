package com.google.android.gcm;

import android.content.Context;

import mobi.fenririx.mobile.ui.common.PictureLoader;

/**
 * Loads the icons of push notifications for GCMBaseIntentService: the app's PictureLoader, made
 * from the service's context, with a listener type of its own.
 */
public class PictureLoaderForGcm extends PictureLoader {

    public interface OnPictureLoadedListener extends PictureLoader.OnPictureLoadedListener {
    }

    public PictureLoaderForGcm(Context context) {
        super(context, 8, 1);
    }
}
