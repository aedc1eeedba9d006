/*
 * Fetches one user's achievements from the API in the background and delivers them as
 * UserAchievement objects through the CallbackAsyncTask callback. doTask builds the user's URL and
 * passes the embedded parser to an ApiResponseHandler for the HTTP client. The parser expects to
 * start on the response object's opening brace and to find an achievements array somewhere in it.
 * Any other shape ends in UnexpectedResponseException.
 */
package mobi.fenririx.mobile.ui.achievements.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.api.UnexpectedResponseException;
import mobi.fenririx.mobile.model.social.bcam.UserAchievement;

import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetUserAchievementsTask extends CallbackAsyncTask<List<UserAchievement>> {
    private final String userId;
    /**
     * Each check throws UnexpectedResponseException, so a malformed or unexpected response reaches
     * the callback as an error instead of an empty list.
     */
    private DataParser<List<UserAchievement>> parser = new DataParser<List<UserAchievement>>() {
        @Override
        public List<UserAchievement> parse(JsonParser parser) throws IOException {
            if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
                throw new UnexpectedResponseException("wrong json position");
            }

            List<UserAchievement> result = null;
            while (parser.nextValue() != JsonToken.END_OBJECT) {
                // A missing current token means input ended before the object's closing brace.
                if (!parser.hasCurrentToken()) {
                    throw new UnexpectedResponseException("malformed json");
                }

                String name = parser.getCurrentName();
                // If the key appears more than once, the last array parsed wins.
                if ("achievements".equals(name)) {
                    result = parseAchievements(parser);
                } else {
                    parser.skipChildren();
                }
            }

            // A response without an achievements key is an error. An empty array still yields an
            // empty list.
            if (result == null) {
                throw new UnexpectedResponseException("can't find achievements node");
            }

            return result;
        }

        // Each element is handed to UserAchievement.fromJson while the parser is on that element's
        // first token.
        private List<UserAchievement> parseAchievements(JsonParser parser) throws IOException {
            if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
                throw new UnexpectedResponseException("wrong json position");
            }

            List<UserAchievement> result = new ArrayList<UserAchievement>();
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                if (!parser.hasCurrentToken()) {
                    throw new UnexpectedResponseException("malformed json");
                }

                UserAchievement achievement = UserAchievement.fromJson(parser);
                result.add(achievement);
            }

            return result;
        }
    };

    public GetUserAchievementsTask(String userId) {
        this.userId = userId;
    }

    /**
     * Runs off the main thread, and the parsed list, or any exception from the request or parser,
     * is passed on to the task's callback.
     */
    @Override
    protected List<UserAchievement> doTask() throws Exception {
        String url = "http://api.example/api/v4/users/" + userId + "/achievements";
        ResponseHandler<List<UserAchievement>> responseHandler = new ApiResponseHandler<List<UserAchievement>>(parser);
        List<UserAchievement> achievements = App.getHttpClient().execute(url, responseHandler);

        return achievements;
    }
}
