/*
 * Downloads the achievement catalog in the background and returns its version and list as a
 * Result. The response is fed to the shared AchievementsParser, and the values the parser stores
 * are read once execute returns.
 */
package mobi.fenririx.mobile.ui.achievements.data;

import java.util.List;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;

import org.apache.http.client.ResponseHandler;

public class UpdateAchievementsTask extends CallbackAsyncTask<UpdateAchievementsTask.Result> {
    /**
     * The parser keeps its parsed values in its own fields, and doTask reads them after the
     * request completes.
     */
    private final AchievementsParser parser = new AchievementsParser();

    @Override
    protected Result doTask() throws Exception {
        ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>(parser);
        App.getHttpClient().execute("http://api.example/api/v4/download/achievements", responseHandler);
        // If the response has no version, Result carries 0, which the update service never treats
        // as newer.
        return new Result(parser.version, parser.achievements);
    }

    /**
     * Immutable pair of the catalog version and its achievements, passed to the update service's
     * callback.
     */
    public static class Result {
        public final int version;
        public final List<Achievement> achievements;

        public Result(int version, List<Achievement> achievements) {
            this.version = version;
            this.achievements = achievements;
        }
    }
}
