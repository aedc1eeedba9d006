package mobi.fenririx.mobile.model.social.bcam;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;

import mobi.fenririx.mobile.model.api.UnexpectedResponseException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Where a card was also posted: {"type": "facebook" | "instagram", "share_id": the post's id there}.
 */
public class ShareInfo implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	public enum Type {
		FACEBOOK, INSTAGRAM
	}

	/** A share to a network that this app does not know. */
	public static class BadTypeException extends Exception {
		private static final long serialVersionUID = 1L;

		public BadTypeException(String type) {
			super("unknown share type " + type);
		}
	}

	public Type type;
	public String shareId;

	private ShareInfo(Type type, String shareId) {
		this.type = type;
		this.shareId = shareId;
	}

	/**
	 * Reads one element of a card's "shares" array from its START_OBJECT through its END_OBJECT,
	 * also when its type is unknown (BadTypeException).
	 */
	public static ShareInfo fromParser(JsonParser jp) throws IOException, BadTypeException {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			throw new UnexpectedResponseException("wrong json position");
		}
		String typeName = null;
		String shareId = null;
		while (jp.nextValue() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if ("type".equals(name)) {
				typeName = jp.getText();
			} else if ("share_id".equals(name)) {
				shareId = jp.getText();
			} else {
				jp.skipChildren();
			}
		}
		for (Type type : Type.values()) {
			if (type.name().equalsIgnoreCase(typeName)) {
				return new ShareInfo(type, shareId);
			}
		}
		throw new BadTypeException(typeName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type.ordinal());
		dest.writeString(shareId);
	}

	public static final Parcelable.Creator<ShareInfo> CREATOR = new Parcelable.Creator<ShareInfo>() {
		@Override
		public ShareInfo createFromParcel(Parcel source) {
			return new ShareInfo(Type.values()[source.readInt()], source.readString());
		}

		@Override
		public ShareInfo[] newArray(int size) {
			return new ShareInfo[size];
		}
	};
}
