package mobi.fenririx.mobile.ui.common;

import android.graphics.Bitmap;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;

/**
 * Loads one picture from a url (through the disk cache folder given) off the UI thread.
 */
public class LoadPictureFromUrlTask extends CallbackAsyncTask<Bitmap> {
    private final LoadPictureFromUrlCallable callable;

    public LoadPictureFromUrlTask(String url, HttpClient httpClient, String cacheFolder) {
        this.callable = new LoadPictureFromUrlCallable(url, httpClient, cacheFolder);
    }

    @Override
    protected Bitmap doTask() throws Exception {
        return callable.call();
    }
}
