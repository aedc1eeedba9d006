package mobi.fenririx.mobile.model;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Uploads a picture behind a share link: the link (getLink of the id) is handed out at once, and
 * this service puts the picture of EXTRA_URI there in the background, to be seen for EXTRA_TIMEOUT
 * seconds (0: no limit).
 */
public class ShareLinkService extends IntentService {

	public static final String EXTRA_URI = "uri";
	public static final String EXTRA_LINK_ID = "link_id";
	public static final String EXTRA_TIMEOUT = "timeout";

	private static final String HOST = "https://photoshare.example";

	public ShareLinkService() {
		super("ShareLinkService");
	}

	/** The address under which the picture of a link id is shown. */
	public static String getLink(String linkId) {
		return HOST + "/l/" + linkId;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Uri uri = intent.getParcelableExtra(EXTRA_URI);
		String linkId = intent.getStringExtra(EXTRA_LINK_ID);
		InputStream picture = null;
		try {
			picture = getContentResolver().openInputStream(uri);
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("id", new StringBody(linkId));
			entity.addPart("timeout", new StringBody(Integer.toString(intent.getIntExtra(EXTRA_TIMEOUT, 0))));
			entity.addPart("photo", new InputStreamBody(picture, "image/jpeg", "photo.jpg"));
			HttpPost request = new HttpPost(HOST + "/api/v4/links");
			request.setEntity(entity);
			App.getHttpClient().execute(request, new ApiResponseHandler<Void>());
		} catch (Exception e) {
			Log.e(e);
		} finally {
			Utils.closeSilently(picture);
		}
	}
}
