/*
 * Fetches the activity feed over HTTP in a background task and streams the JSON response into
 * EventData objects. doTask wraps dataParser in an ApiResponseHandler. parse walks an array of
 * objects, and parseEvent fills one EventData per object by field name. Entries with a missing or
 * unrecognised activity_type are dropped. All timestamps go through one formatter, and a malformed
 * date aborts the whole parse with UnexpectedResponseException.
 */
package mobi.fenririx.mobile.ui.events;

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
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;

import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetEventsTask extends CallbackAsyncTask<List<EventData>> {

	@Override
	protected List<EventData> doTask() throws Exception {
		ResponseHandler<List<EventData>> responseHandler = new ApiResponseHandler<List<EventData>>(this.dataParser);
		return App.getHttpClient().execute("https://photoapp.example/api/v4/activity", responseHandler);
	}

	private final DataParser<List<EventData>> dataParser = new DataParser<List<EventData>>() {
		// The pattern ends in a numeric zone offset such as +0000; Locale.US keeps parsing
		// independent of the device locale.
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.US);

		@Override
		public List<EventData> parse(JsonParser parser) throws IOException {
			List<EventData> result = new ArrayList<>();

			// Each nextToken steps onto an object's start, and parseEvent consumes through its
			// matching end, so the next call sees either another object or END_ARRAY.
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				EventData event = parseEvent(parser);
				// An absent or unknown activity_type leaves type null, and such entries are left
				// out of the result.
				if (event.type != null) {
					result.add(event);
				}
			}

			return result;
		}

		private EventData parseEvent(JsonParser parser) throws IOException {
			EventData event = new EventData();

			// nextValue advances to each field's value, so getCurrentName yields the field name
			// while getText and the numeric getters read its value.
			while (parser.nextValue() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				if ("activity_type".equals(name)) {
					event.type = EventData.parseType(parser.getText());
				} else if ("id".equals(name)) {
					event.id = parser.getText();
				} else if ("card".equals(name)) {
					// The live parser is handed over, so the nested object must be fully consumed
					// for this loop to stay aligned on the outer object's fields.
					event.card = new BCCard(parser);
				} else if ("comment_id".equals(name)) {
					event.commentId = parser.getText();
				} else if ("share_id".equals(name)) {
					event.shareId = parser.getText();
				} else if ("like_name".equals(name) || "comment_name".equals(name)) {
					event.userName = parser.getText();
				} else if ("user".equals(name)) {
					event.user = new BCUser(parser);
				} else if ("created_on".equals(name)) {
					try {
						event.created = dateFormat.parse(parser.getText()).getTime();
					} catch (ParseException e) {
						throw new UnexpectedResponseException(e);
					}
				} else if ("updated_on".equals(name)) {
					try {
						event.updated = dateFormat.parse(parser.getText()).getTime();
					} catch (ParseException e) {
						throw new UnexpectedResponseException(e);
					}
				} else if ("message".equals(name)) {
					event.message = parser.getText();
				} else if ("icon".equals(name)) {
					String value = parser.getText();
					// The literal "default" means no custom icon and is stored as null.
					if ("default".equals(value)) value = null;
					event.icon = value;
				} else if ("achievement_id".equals(name)) {
					event.achievementId = parser.getLongValue();
				} else if ("achievement_type".equals(name)) {
					event.achievementType = parser.getText();
				} else if ("level".equals(name)) {
					event.achievementLevel = parser.getIntValue();
				} else if ("potd_place".equals(name)) {
					event.potdPlace = parser.getIntValue();
				} else if ("potd_on".equals(name)) {
					try {
						event.potdOn = dateFormat.parse(parser.getText()).getTime();
					} catch (ParseException e) {
						throw new UnexpectedResponseException(e);
					}
				} else {
					// Unrecognised fields, including nested objects or arrays, are skipped whole
					// so the loop stays on this object's fields; for a scalar value skipChildren
					// does nothing.
					parser.skipChildren();
				}
			}

			return event;
		}
	};
}
