/*
 * Background task that fetches the largest available size of a photo into the cache and wraps the
 * stored file as a CardData for the editor. Unlike the thumbnail tasks, it always makes the
 * request, without checking for an existing file under the same id.
 */
package mobi.fenririx.mobile.ui.social.vkontakte.photos;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.results.FileResult;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.social.vkontakte.VkontaktePhoto;

import org.apache.http.client.ResponseHandler;

class StorePhotoTask extends CallbackAsyncTask<CardData> {
	private final VkontaktePhoto photo;
	
	public StorePhotoTask(VkontaktePhoto photo) {
		this.photo = photo;
	}
	
	@Override
	protected CardData doTask() throws Exception {
		String cacheFolder = FileDir.cache() + "/vkontakte/pictures/source/";
		String path = cacheFolder + photo.id + ".jpg";
		File photoFile = new File(path);
		ResponseHandler<Void> fileResult = new FileResult(photoFile);
		App.getHttpClient().execute(getPhotoSourceUrl(photo), fileResult);
		
		return createCard(path);
	}
	
	/**
	 * createTime is the current time in milliseconds, and source is a Uri parsed from the plain
	 * cache file path.
	 */
	private CardData createCard(String cachePath) throws IOException {	          
		long dateTaken = new Date().getTime();
		
		CardData card = new CardData(); 
		card.createTime = dateTaken;
		card.source = Uri.parse(cachePath);
		card.createTime = dateTaken;
		
		return card;
	}
	
	private static String getPhotoSourceUrl(VkontaktePhoto photo) {
		// Prefers srcXxbig, then srcXbig, then srcBig; with only srcBig set, srcBig is used.
		return photo.srcXxbig != null ? photo.srcXxbig : (photo.srcXbig != null ? photo.srcXbig : photo.srcBig);
	}
	
}
