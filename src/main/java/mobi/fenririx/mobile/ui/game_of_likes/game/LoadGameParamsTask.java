/*
 * Fetches the game's version and tuning values from the server and returns them as a GameParams.
 * The request's return value comes straight from the ApiResponseHandler, which hands back what
 * dataParser builds.
 */
package mobi.fenririx.mobile.ui.game_of_likes.game;

import java.io.IOException;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;

import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LoadGameParamsTask extends CallbackAsyncTask<GameParams> {
	
	@Override
	protected GameParams doTask() throws Exception {
		ResponseHandler<GameParams> responseHandler = new ApiResponseHandler<GameParams>(dataParser);
		String baseUrl = "http://photoapp.example/api/v4/game/version";
		GameParams params = App.getHttpClient().execute(baseUrl, responseHandler);
		return params;
	}

	private DataParser<GameParams> dataParser = new DataParser<GameParams>() {
		@Override
		public GameParams parse(JsonParser json) throws IOException {
			GameParams params = new GameParams();
			
			// Reads the response object field by field, and every listed key is read as an int. A
			// key that never appears leaves the matching GameParams field at its default.
			while (json.nextValue() != JsonToken.END_OBJECT) {
				final String name = json.getCurrentName();
				switch (name) {
				case "version":
					params.version = json.getIntValue();
					break;
				case "min_version":
					params.minVersion = json.getIntValue();
					break;
					
				case "likes_from_start":
					params.likesFromStart = json.getIntValue();
					break;
				case "likes_from_editor":
					params.likesFromEditor = json.getIntValue();
					break;
				case "likes_from_start_odds":
					params.likesFromStartOdds = json.getIntValue();
					break;
				case "times_odds_given":
					params.timesOddsGiven = json.getIntValue();
					break;
					
				case "grid_refresh_interval":
					params.gridRefreshInterval = json.getIntValue();
					break;
					
				default:
					// Unknown keys are passed over with skipChildren, so a nested object or array
					// under them cannot end the loop early at its own closing brace.
					json.skipChildren();
					break;
				}
			}
			
			return params;
		}
	};
	

}
