/*
 * Fetches the leaderboard in a background task and turns its JSON into a list of TopPersonData.
 * doTask runs the HTTP request through an ApiResponseHandler built with dataParser. parse walks
 * the top-level object looking for the "main" array, and parseData reads one entry object at a
 * time from it.
 */
package mobi.fenririx.mobile.ui.front.top_people;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.api.UnexpectedResponseException;
import mobi.fenririx.mobile.model.social.bcam.BCUser;

import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetTopPeopleTask extends CallbackAsyncTask<List<TopPersonData>> {

    @Override
    protected List<TopPersonData> doTask() throws Exception {
        final ResponseHandler<List<TopPersonData>> responseHandler =
                new ApiResponseHandler<List<TopPersonData>>(dataParser);
        return App.getHttpClient().execute("http://api.example/api/v4/leaderboards", responseHandler);
    }

    private final DataParser<List<TopPersonData>> dataParser = new DataParser<List<TopPersonData>>() {

        // Parses the created_on and updated_on timestamps; one instance serves every entry in the
        // response.
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.US);

        @Override
        public List<TopPersonData> parse(JsonParser parser) throws IOException {
            List<TopPersonData> topPeopleList = new ArrayList<TopPersonData>();

            // Every top-level member other than "main" is skipped along with any nested objects or
            // arrays, so unknown fields don't disturb the scan.
            while (parser.nextValue() != JsonToken.END_OBJECT) {
                if ("main".equals(parser.getCurrentName())) {
                    // Each nextToken here steps onto the START_OBJECT of one entry, and parseData
                    // reads on to its END_OBJECT; an empty array ends the loop at once and yields
                    // an empty list.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        TopPersonData data = parseData(parser);
                        topPeopleList.add(data);
                    }
                } else {
                    parser.skipChildren();
                }
            }

            return topPeopleList;
        }

        private TopPersonData parseData(JsonParser parser) throws IOException {
            TopPersonData topPeopleData = new TopPersonData();

            // Fields absent from an entry keep their defaults, 0 for the numbers and null for icon
            // and user.
            while (parser.nextValue() != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                if ("id".equals(fieldName)) {
                    topPeopleData.id = parser.getLongValue();
                } else if ("position".equals(fieldName)) {
                    topPeopleData.position = parser.getLongValue();
                } else if ("achievement_id".equals(fieldName)) {
                    topPeopleData.achievementId = parser.getLongValue();
                } else if ("icon".equals(fieldName)) {
                    topPeopleData.icon = parser.getText();
                } else if ("created_on".equals(fieldName)) {
                    try {
                        topPeopleData.created = dateFormat.parse(parser.getText()).getTime();
                    } catch (ParseException e) {
                        // A timestamp that doesn't match dateFormat fails the whole response
                        // rather than leaving that field at 0.
                        throw new UnexpectedResponseException(e);
                    }
                } else if ("updated_on".equals(fieldName)) {
                    try {
                        topPeopleData.updated = dateFormat.parse(parser.getText()).getTime();
                    } catch (ParseException e) {
                        throw new UnexpectedResponseException(e);
                    }
                } else if ("user".equals(fieldName)) {
                    // The parser, positioned at the user value, is handed to BCUser to read it.
                    topPeopleData.user = new BCUser(parser);
                } else {
                    parser.skipChildren();
                }
            }

            return topPeopleData;
        }

    };

}
