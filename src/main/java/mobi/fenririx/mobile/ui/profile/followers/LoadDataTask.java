/*
 * Loads the followers or followings of one user from the API in the background and wraps them in a
 * Result. When someone is logged in, it also fetches that user's followings and marks matching
 * users as R_FOLLOWED and the others as R_NONE, which drives the follow buttons in the list. Both
 * requests use the same JSON parser.
 */
package mobi.fenririx.mobile.ui.profile.followers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.BCUser;

import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class LoadDataTask extends CallbackAsyncTask<LoadDataTask.Result>{

	public static final int FOLLOWERS = 1;
	public static final int FOLLOWINGS = 2;
	private final String userId;
	private final int type;

	private final DataParser<List<BCUser>> parser = new DataParser<List<BCUser>>(){

		@Override
		public List<BCUser> parse(JsonParser jp) throws IOException {
			final List<BCUser> itemsList = new ArrayList<BCUser>();
			while (jp.nextValue() != JsonToken.END_ARRAY) {
				if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					BCUser follower = new BCUser(jp);
					itemsList.add(follower);
				}
			}
			return itemsList;
		}
	};

	public static class Result{
		List<BCUser> itemsList;

		Result(List<BCUser> itemsList){
			this.itemsList = itemsList;
		}
	}

	public LoadDataTask(String userId, int type) {
		this.userId = userId;
		this.type = type;
	}

	@Override
	protected Result doTask() throws Exception {
		StringBuilder url = new StringBuilder();
		url.append("http://photos.example/api/v4/users/" + userId + "/");

		if(type == FOLLOWERS){
			url.append("followers");
		} else if(type == FOLLOWINGS){
			url.append("followings");
		} else {
			// Any type other than FOLLOWERS or FOLLOWINGS fails before a request is sent.
			throw new IllegalArgumentException();
		}

		ResponseHandler<List<BCUser>> handler = new ApiResponseHandler<List<BCUser>>(parser);
		List<BCUser> itemsList = App.getHttpClient().execute(url.toString(), handler);
		List<BCUser> currentUserFollowings = loadFollowings();
		if (currentUserFollowings != null){
			// Mark users that the logged-in user already follows
			for (BCUser user : itemsList) {
				if (user.relationTo == null){
					user.relationTo = BCUser.Relation.R_NONE;
				}
				// Each user is checked against the followings one by one, so n users and m
				// followings cost up to n x m uid comparisons. The first match ends the scan.
				for (BCUser follower : currentUserFollowings) {
					if (user.uid.equals(follower.uid)){
						user.relationTo = BCUser.Relation.R_FOLLOWED;
						break;
					}
				}
			}
		}
		return new Result(itemsList);
	}

	private List<BCUser> loadFollowings() throws IOException{
		final List<BCUser> currentUserFollowings;
		Auth auth = App.getAuthStatic();
		if (auth.isLoggedIn()){
			final String url = "http://photos.example/api/v4/users/"+auth.getUserId()+"/followings";
			ResponseHandler<List<BCUser>> handler = new ApiResponseHandler<List<BCUser>>(parser);
			currentUserFollowings = App.getHttpClient().execute(url, handler);
		}else{
			// Without a login this returns null, and doTask then leaves relations as they were
			// parsed.
			currentUserFollowings = null;
		}
		return currentUserFollowings;
	}

}
