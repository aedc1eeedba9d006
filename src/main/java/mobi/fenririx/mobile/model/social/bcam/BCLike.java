/*
 * Reads one like from a streaming JSON parser and carries it as a Parcel or through Java
 * serialization; the user is the only thing it keeps.
 */
package mobi.fenririx.mobile.model.social.bcam;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One like of a card: {"user": {...}}; other keys are skipped.
 */
public class BCLike implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	public BCUser user;

	/** Expects the parser on the like's START_OBJECT and reads through its END_OBJECT. */
	public BCLike(JsonParser jp) throws IOException {
		// nextValue moves to each value, and getCurrentName gives its key; values other than a
		// "user" object are jumped over by skipChildren.
		while (jp.nextValue() != JsonToken.END_OBJECT) {
			if ("user".equals(jp.getCurrentName()) && jp.getCurrentToken() == JsonToken.START_OBJECT) {
				user = new BCUser(jp);
			} else {
				jp.skipChildren();
			}
		}
	}

	private BCLike(Parcel in) {
		// readValue and writeValue are used as a pair, so a null user also survives the Parcel.
		user = (BCUser) in.readValue(BCUser.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(user);
	}

	public static final Parcelable.Creator<BCLike> CREATOR = new Parcelable.Creator<BCLike>() {
		@Override
		public BCLike createFromParcel(Parcel source) {
			return new BCLike(source);
		}

		@Override
		public BCLike[] newArray(int size) {
			return new BCLike[size];
		}
	};
}
