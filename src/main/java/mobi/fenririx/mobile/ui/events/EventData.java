/*
 * Mutable holder for one activity-feed entry, filled field by field by the feed parser, with only
 * the fields relevant to the entry's kind set. parseType maps the server's type string onto the
 * Type enum.
 */
package mobi.fenririx.mobile.ui.events;

import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;

public class EventData {

	public Type type;

	public BCCard card;
	public BCUser user;
	public String commentId;
	public String shareId;
	public String message;
	public String userName;
	public String icon;

	public String id;
	public long achievementId;
	public String achievementType;
	public int achievementLevel;

	/**
	 * Milliseconds since the epoch, parsed from the entry's timestamp strings, and 0 when the
	 * field is absent.
	 */
	public long created;
	public long updated;

	public int potdPlace;
	public long potdOn;

	public static enum Type {
		APP_NEW_LIKE,
		APP_NEW_FOLLOWER,
		APP_NEW_CARD,
		NEW_LIKE,
		NEW_COMMENT,
		GLOBAL,
		APP_NEW_ACHIEVEMENT,
		GIFT_RECEIVED,
		GIFT_SENT,
		PHOTO_OF_THE_DAY;
	}

	/**
	 * Unknown strings yield null, which the parser uses to drop the entry; a null argument throws
	 * NullPointerException from the string switch. Wire names differ from constant names in
	 * places, e.g. "app_potd_reward" becomes PHOTO_OF_THE_DAY.
	 */
	public static Type parseType(String value) {
		Type result;
		switch (value) {
			case "new_like":
				result = Type.NEW_LIKE;
				break;
			case "new_comment":
				result = Type.NEW_COMMENT;
				break;
			case "app_new_like":
				result = Type.APP_NEW_LIKE;
				break;
			case "app_new_card":
				result = Type.APP_NEW_CARD;
				break;
			case "app_new_follower":
				result = Type.APP_NEW_FOLLOWER;
				break;
			case "global":
				result = Type.GLOBAL;
				break;
			case "app_new_achievement":
				result = Type.APP_NEW_ACHIEVEMENT;
				break;
			case "app_potd_reward":
				result = Type.PHOTO_OF_THE_DAY;
				break;
			case "app_game_gift_received":
				result = Type.GIFT_RECEIVED;
				break;
			case "app_game_gift_sent":
				result = Type.GIFT_SENT;
				break;
			default:
				result = null;
		}
		return result;
	}
}
