/*
 * Downloads the leaderboard for one achievement and turns the JSON reply into a title, an icon URL
 * and a list of ranked people. doTask sends the request with a response handler built around
 * dataParser. The parser writes into the task's own fields (topPeopleList, title, icon), and
 * doTask copies those fields into a Result only after execute returns. Inside the parser, parse
 * walks the top-level object, handing the "main" array to parseData once per element and the
 * "parameters" object to parseParameters.
 */
package mobi.fenririx.mobile.ui.front.top_people_details;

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
import mobi.fenririx.mobile.ui.front.top_people.TopPersonData;

import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The callback handed to execute receives the Result; the activity reads its items, title and
 * icon.
 */
class GetTopPeopleDetailsTask extends CallbackAsyncTask<GetTopPeopleDetailsTask.Result> {
    public static class Result {
        public String title;
        public String icon;
        public List<TopPersonData> items;
    }

    private final long achievementId;
    private String title;
    private String icon;

    public GetTopPeopleDetailsTask(long achievementId) {
        this.achievementId = achievementId;
    }

    @Override
    protected Result doTask() throws Exception {
        String fullQuery = "http://api.example/api/v4/leaderboards/achievements/" + achievementId;
        ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>(dataParser);
        App.getHttpClient().execute(fullQuery, responseHandler);
        Result result = new Result();
        result.items = topPeopleList;
        result.title = title;
        result.icon = icon;
        return result;
    }

    /**
     * Written by the parser and read by doTask once the request has finished.
     */
    private List<TopPersonData> topPeopleList = new ArrayList<TopPersonData>();
    private final DataParser<Void> dataParser = new DataParser<Void>() {

        @Override
        public Void parse(JsonParser p) throws IOException {
            // A fresh list each time, so a repeated parse never appends to rows from an earlier
            // reply.
            topPeopleList = new ArrayList<TopPersonData>();
            // nextValue lands on each top-level value, and getCurrentName gives its key; the loop
            // stops at the closing brace of the root object.
            while (p.nextValue() != JsonToken.END_OBJECT) {
                String currentName = p.getCurrentName();
                if ("main".equals(currentName)) {
                    // Each nextToken moves onto the START_OBJECT of the next element, and
                    // parseData consumes it up to its END_OBJECT; END_ARRAY ends the array.
                    while (p.nextToken() != JsonToken.END_ARRAY) {
                        TopPersonData data = parseData(p);
                        topPeopleList.add(data);
                    }
                } else if ("parameters".equals(currentName)) {
                    parseParameters(p);
                } else {
                    // For an unknown key that opens an object or array, skipChildren jumps past
                    // the whole value; a scalar is left as it is.
                    p.skipChildren();
                }
            }
            return null;
        }

        private void parseParameters(JsonParser p) throws IOException {
            // Must be called while the parser sits on the "parameters" object's opening brace, as
            // parse does right after nextValue.
            if (p.getCurrentToken() != JsonToken.START_OBJECT) {
                throw new UnexpectedResponseException("wrong json position");
            }
            while (p.nextValue() != JsonToken.END_OBJECT) {
                // At end of input nextValue returns null, which never equals END_OBJECT, so
                // without this check a truncated reply would loop forever.
                if (!p.hasCurrentToken()) {
                    throw new UnexpectedResponseException("malformed json");
                }
                String currentName = p.getCurrentName();
                if ("leaderboard_title".equals(currentName)) {
                    title = p.getText();
                } else if ("leaderboard_icon".equals(currentName)) {
                    icon = p.getText();
                } else {
                    p.skipChildren();
                }
            }
        }

        // "ZZZ" parses a numeric zone offset such as "+0200", and Locale.US keeps the parsing
        // independent of the device language.
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.US);

        private TopPersonData parseData(JsonParser p) throws IOException {
            TopPersonData data = new TopPersonData();
            while (p.nextValue() != JsonToken.END_OBJECT) {
                String currentName = p.getCurrentName();
                if ("id".equals(currentName)) {
                    data.id = p.getLongValue();
                } else if ("position".equals(currentName)) {
                    data.position = p.getLongValue();
                } else if ("achievement_id".equals(currentName)) {
                    data.achievementId = p.getLongValue();
                } else if ("icon".equals(currentName)) {
                    data.icon = p.getText();
                } else if ("created_on".equals(currentName)) {
                    try {
                        // getTime gives milliseconds since the epoch; a ParseException is rethrown
                        // as UnexpectedResponseException, so the caller sees one kind of
                        // bad-response error.
                        data.created = dateFormat.parse(p.getText()).getTime();
                    } catch (ParseException e) {
                        throw new UnexpectedResponseException(e);
                    }
                } else if ("updated_on".equals(currentName)) {
                    try {
                        data.updated = dateFormat.parse(p.getText()).getTime();
                    } catch (ParseException e) {
                        throw new UnexpectedResponseException(e);
                    }
                } else if ("user".equals(currentName)) {
                    // BCUser reads the nested user object from p and must leave p on that object's
                    // end so the loop continues with the next key.
                    data.user = new BCUser(p);
                } else {
                    p.skipChildren();
                }
            }

            return data;
        }

    };
}
