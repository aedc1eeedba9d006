/*
 * Users come in three ways: the JSON constructor reads one object from a streaming parser, the
 * Parcel constructor reads the fields back in the same order writeToParcel wrote them, and Java
 * serialization covers the rest. Counts default to -1, and relations and achievements to null, so
 * a missing value is not mistaken for zero or "none". In the Parcel, a null relation or
 * achievement array is stored as -1.
 */
package mobi.fenririx.mobile.model.social.bcam;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import mobi.fenririx.mobile.model.api.UnexpectedResponseException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A user as the server sends it: {"uid", "name", "pic" (avatar URL), "photos_count", "likes_count",
 * "followers_count", "followings_count", "achievements": [{"id", "level"}], "relation_to" and
 * "relation_from" ("none", "followed" or "blocked", seen from the logged-in user)}. Counts the
 * server leaves out stay -1, relations null (unknown).
 */
public class BCUser implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	public enum Relation {
		R_NONE, R_FOLLOWED, R_BLOCKED
	}

	public String uid;
	public String name;
	public String pic;

	public int photosCount = -1;
	public int likesCount = -1;
	public int followersCount = -1;
	public int followingsCount = -1;

	public UserAchievement[] achievements;

	/** The logged-in user's relation to this user. */
	public Relation relationTo;
	/** This user's relation to the logged-in user. */
	public Relation relationFrom;

	public BCUser() {
	}

	/**
	 * Expects the parser on the user's START_OBJECT and reads through its END_OBJECT; unknown keys
	 * are skipped.
	 */
	public BCUser(JsonParser jp) throws IOException {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			// The constructor refuses to read from the middle of a stream, where it would take
			// keys of the wrong object.
			throw new UnexpectedResponseException("wrong json position");
		}
		while (jp.nextValue() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			JsonToken token = jp.getCurrentToken();
			// A JSON null is a single token, so skipping it is enough; the field keeps its
			// default, -1 or null.
			if (token == JsonToken.VALUE_NULL) {
				continue;
			}
			if ("uid".equals(name)) {
				uid = jp.getText();
			} else if ("name".equals(name)) {
				this.name = jp.getText();
			} else if ("pic".equals(name)) {
				pic = jp.getText();
			} else if ("photos_count".equals(name)) {
				photosCount = jp.getIntValue();
			} else if ("likes_count".equals(name)) {
				likesCount = jp.getIntValue();
			} else if ("followers_count".equals(name)) {
				followersCount = jp.getIntValue();
			} else if ("followings_count".equals(name)) {
				followingsCount = jp.getIntValue();
			} else if ("relation_to".equals(name)) {
				relationTo = parseRelation(jp.getText());
			} else if ("relation_from".equals(name)) {
				relationFrom = parseRelation(jp.getText());
			} else if ("achievements".equals(name) && token == JsonToken.START_ARRAY) {
				ArrayList<UserAchievement> list = new ArrayList<UserAchievement>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					list.add(UserAchievement.fromJson(jp));
				}
				achievements = list.toArray(new UserAchievement[list.size()]);
			} else {
				jp.skipChildren();
			}
		}
	}

	/**
	 * Any other text, or a missing one, gives null, just like a relation the server left out.
	 */
	private static Relation parseRelation(String text) {
		if ("followed".equals(text)) {
			return Relation.R_FOLLOWED;
		} else if ("blocked".equals(text)) {
			return Relation.R_BLOCKED;
		} else if ("none".equals(text)) {
			return Relation.R_NONE;
		}
		return null;
	}

	/**
	 * A user has a name of their own: not empty and not the "Anonymous" of a phantom account.
	 */
	public static boolean userHasName(BCUser user) {
		// For example, null, "" and "Anonymous" all give false, while "Ann" gives true.
		return user != null && user.name != null && user.name.length() > 0 && !"Anonymous".equals(user.name);
	}

	// ////////////////////////////////////////////////////
	// PARCELABLE
	// ////////////////////////////////////////////////////
	private BCUser(Parcel in) {
		uid = in.readString();
		name = in.readString();
		pic = in.readString();
		photosCount = in.readInt();
		likesCount = in.readInt();
		followersCount = in.readInt();
		followingsCount = in.readInt();
		int relation = in.readInt();
		// A -1 stands for null; any other number is an index into the Relation values, as written
		// by writeToParcel.
		relationTo = relation == -1 ? null : Relation.values()[relation];
		relation = in.readInt();
		relationFrom = relation == -1 ? null : Relation.values()[relation];
		int count = in.readInt();
		// A -1 count stands for a null array, so an empty array (count 0) comes back as empty and
		// not null.
		if (count != -1) {
			achievements = new UserAchievement[count];
			for (int i = 0; i < count; i++) {
				achievements[i] = new UserAchievement(in.readLong(), in.readInt());
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(name);
		dest.writeString(pic);
		dest.writeInt(photosCount);
		dest.writeInt(likesCount);
		dest.writeInt(followersCount);
		dest.writeInt(followingsCount);
		// The ordinal, or -1 for null, is what the Parcel constructor turns back into a Relation.
		dest.writeInt(relationTo == null ? -1 : relationTo.ordinal());
		dest.writeInt(relationFrom == null ? -1 : relationFrom.ordinal());
		if (achievements == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(achievements.length);
			for (UserAchievement achievement : achievements) {
				// Each achievement is written as a long id and then an int level, the order in
				// which the Parcel constructor reads them.
				dest.writeLong(achievement.id);
				dest.writeInt(achievement.level);
			}
		}
	}

	public static final Parcelable.Creator<BCUser> CREATOR = new Parcelable.Creator<BCUser>() {
		@Override
		public BCUser createFromParcel(Parcel source) {
			return new BCUser(source);
		}

		@Override
		public BCUser[] newArray(int size) {
			return new BCUser[size];
		}
	};
}
