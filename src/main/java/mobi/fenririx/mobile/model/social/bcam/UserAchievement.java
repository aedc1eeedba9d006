package mobi.fenririx.mobile.model.social.bcam;

import java.io.IOException;
import java.io.Serializable;

import mobi.fenririx.mobile.model.api.UnexpectedResponseException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A user's level in one achievement of the catalogue.
 */
public class UserAchievement implements Serializable {
	private static final long serialVersionUID = 1L;

	public long id;
	public int level;

	public UserAchievement(long id, int level) {
		this.id = id;
		this.level = level;
	}

	/**
	 * Reads {"id": long, "level": int} from its START_OBJECT through its END_OBJECT; other keys are
	 * skipped.
	 */
	public static UserAchievement fromJson(JsonParser jp) throws IOException {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			throw new UnexpectedResponseException("wrong json position");
		}
		UserAchievement achievement = new UserAchievement(0, 0);
		while (jp.nextValue() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if ("id".equals(name)) {
				achievement.id = jp.getLongValue();
			} else if ("level".equals(name)) {
				achievement.level = jp.getIntValue();
			} else {
				jp.skipChildren();
			}
		}
		return achievement;
	}
}
