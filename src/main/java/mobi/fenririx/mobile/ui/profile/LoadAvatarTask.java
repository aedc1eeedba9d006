/*
 * Downloads the Facebook picture of the user the access token belongs to, at 100x100 pixels, into
 * a cache file and returns that file's path.
 */
package mobi.fenririx.mobile.ui.profile;

import java.io.File;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.results.FileResult;
import mobi.fenririx.mobile.common.App;

class LoadAvatarTask extends CallbackAsyncTask<String> {
    private final String accessToken;
    
    public LoadAvatarTask(String accessToken){
        this.accessToken = accessToken;
    }

	@Override
	protected String doTask() throws Exception {
		String avatarUrl = "https://graph.facebook.com/me/picture?height=100&width=100&access_token="+accessToken;
		// The file name is fixed, so each run overwrites the previous avatar.
		String path = FileDir.cache()+"/facebook/userAvatar100.jpg";
        File file = new File(path);
        App.getHttpClient().execute(avatarUrl, new FileResult(file));
        return path;
	}
}
