package mobi.fenririx.mobile.ui.common.grid;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.Callable;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;

/**
 * List item whose picture comes from a URL. The URL also serves as the picture uid, so two items
 * with the same URL report the same uid.
 */
public final class LoadFromUrlDefaultListItem implements ListItem {

	private final Object data;
	private final String pictureUrl;
	private final LoadPictureFromUrlCallable loadPictureCallable;
	
	
	/**
	 * Creates ListItem for loading data from given url, with given size limit.
	 * @param context
	 * @param pictureUrl
	 * @param maxSize max size for thumbnail
	 * @param data any data required for this item
	 */
	public LoadFromUrlDefaultListItem(Context context, String pictureUrl, int maxSize, Object data) {
		this.pictureUrl = pictureUrl;
		this.data = data;

		HttpClient httpClient = CommonApp.Util.getCommonApp(context).getDefaultHttpClient();
		this.loadPictureCallable = new LoadPictureFromUrlCallable(pictureUrl, httpClient);
		// Both bounds get maxSize, so the thumbnail limit is the same for width and height.
		loadPictureCallable.setScaleParameters(1, maxSize, maxSize, true);
	}

	@Override
	public Callable<Bitmap> getLoadPictureCallable() {
		return loadPictureCallable;
	}

	@Override
	public String getPictureUid() {
		return pictureUrl;
	}

	@Override
	public Object getData() {
		return data;
	}
}
