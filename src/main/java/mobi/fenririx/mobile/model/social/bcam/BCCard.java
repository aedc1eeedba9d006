/*
 * Builds a photo card from a JSON response, keeps it as plain public fields, and carries it
 * between Android components through Parcel. The JSON constructor reads one object key by key,
 * handing the "user", "likes", "tags" and "shares" values to BCUser, parseLikes, parseTags and
 * parseShares, and steps over the children of any unknown key. writeToParcel and the private
 * Parcel constructor must handle the same fields in the same order, and copy() relies on that
 * round trip to produce a duplicate.
 */
package mobi.fenririx.mobile.model.social.bcam;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;

import mobi.fenririx.mobile.model.api.Api;
import mobi.fenririx.mobile.model.api.UnexpectedResponseException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BCCard implements Parcelable, Serializable {
	/**
	 * Upper bound on the likes list kept by parseLikes; likesCount can be larger.
	 */
	public static final int MAX_LIKES = 7;

	public String id;
	public String photo;
	public String photoThumbnail;
	public String message;
	public String packedId; // FIXME is this needed?
	/**
	 * Stays null when the JSON has no "privacy" key or an unrecognised value.
	 */
	public Privacy privacy;

	public String created_at;
	public String updated_at;

	public BCUser actor;
	public ArrayList<String> tags;

	/**
	 * Total taken from the server's "likes_count", separate from the likes list, which holds at
	 * most MAX_LIKES entries.
	 */
	public int likesCount;
	public ArrayList<BCLike> likes;
	public boolean userLike;

	public boolean dummy;
	public int orientation;

	public boolean isPhotoOfTheDaySubmited;
	public boolean isPhotoOfTheDay;
	/**
	 * Milliseconds since the epoch from Date.getTime(); 0 when "potd_on" is absent.
	 */
	public long photoOfTheDayOn;
	public int photoOfTheDayLikesCount;

	/**
	 * Null rather than empty when no share was parsed (see parseShares).
	 */
	public ShareInfo[] shareInfos;

	/**
	 * Falls back to the full-size photo when the response had no medium URL.
	 */
	public String getThumbnail() {
		return photoThumbnail != null ? photoThumbnail : photo;
	}

	/**
	 * Writes this card into a pooled Parcel, rewinds it and reads a new card back, so the copy
	 * holds every field that writeToParcel writes.
	 */
	public BCCard copy() {
		Parcel parcel = Parcel.obtain();
		writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		BCCard card = CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return card;
	}

	/**
	 * The lists start empty rather than null, as they do in the other two constructors.
	 */
	public BCCard() {
		this.likes = new ArrayList<BCLike>();
		this.tags = new ArrayList<String>();
	}

	public BCCard(final JsonParser jp) throws IOException {
		this.likes = new ArrayList<BCLike>();
		this.tags = new ArrayList<String>();

		// Expects the parser to be just inside the card object; nextValue steps over field names,
		// so getCurrentName gives the key of the current value.
		while (jp.nextValue() != JsonToken.END_OBJECT) {
			String value_name = jp.getCurrentName();
			if (value_name == null) {
				continue;
			}

			if (value_name.equals("id")) {
				this.id = jp.getText();
			} else if (value_name.equals("url_absolute")) {
				this.photo = jp.getText();
			} else if (value_name.equals("url_medium_absolute")) {
				this.photoThumbnail = jp.getText();
			} else if (value_name.equals("likes_count")) {
				this.likesCount = jp.getIntValue();
			} else if (value_name.equals("created_at")) {
				this.created_at = jp.getText();
			} else if (value_name.equals("updated_at")) {
				this.updated_at = jp.getText();
			} else if (value_name.equals("privacy")) {
				final String privacy = jp.getText();
				// An unrecognised privacy string leaves the field unchanged.
				if (privacy.equals("public")) {
					this.privacy = Privacy.PRIVACY_PUBLIC;
				} else if (privacy.equals("friends")) {
					this.privacy = Privacy.PRIVACY_FRIENDS;
				} else if (privacy.equals("private")) {
					this.privacy = Privacy.PRIVACY_PRIVATE;
				}
			} else if (value_name.equals("packed_id")) {
				this.packedId = jp.getText();
			} else if (value_name.equals("user")) {
				final BCUser bcUser = new BCUser(jp);
				// A user object without a uid leaves actor null.
				if (bcUser.uid != null) {
					this.actor = bcUser;
				}
			} else if (value_name.equals("likes")) {
				this.parseLikes(jp);
			} else if (value_name.equals("user_has_liked")) {
				this.userLike = jp.getBooleanValue();
			} else if (value_name.equals("tags")) {
				this.parseTags(jp);
			} else if (value_name.equals("is_potd_submitted")) {
				this.isPhotoOfTheDaySubmited = jp.getBooleanValue();
			} else if (value_name.equals("is_potd")) {
				this.isPhotoOfTheDay = jp.getBooleanValue();
			} else if (value_name.equals("potd_on")) {
				String potdOn = jp.getText();
				DateFormat dateFormat = Api.getDefaultResponseDateFormat();
				try {
					// A date that does not match the API's response format turns into
					// UnexpectedResponseException.
					this.photoOfTheDayOn = dateFormat.parse(potdOn).getTime();
				} catch (ParseException e) {
					throw new UnexpectedResponseException(e);
				}
			} else if (value_name.equals("potd_likes_count")) {
				this.photoOfTheDayLikesCount = jp.getIntValue();
			} else if ("shares".equals(value_name)) {
				shareInfos = BCCard.parseShares(jp);
			} else {
				// An unknown array or object has its whole subtree skipped so the next nextValue
				// lands on the following key; scalar values need no skipping.
				if (JsonToken.START_ARRAY == jp.getCurrentToken() ||
						JsonToken.START_OBJECT == jp.getCurrentToken()) {
					jp.skipChildren();
				}
			}
		}
	}

	/**
	 * Reads in exactly the order writeToParcel writes; adding a field means changing both at the
	 * same position.
	 */
	private BCCard(final Parcel _in) {
		this.likes = new ArrayList<BCLike>();
		this.tags = new ArrayList<String>();

		this.id = _in.readString();
		this.photo = _in.readString();
		this.photoThumbnail = _in.readString();
		this.likesCount = _in.readInt();
		this.userLike = _in.readByte() != 0;
		this.created_at = _in.readString();
		this.updated_at = _in.readString();
		this.actor = (BCUser) _in.readValue(BCUser.class.getClassLoader());
		_in.readList(this.likes, BCLike.class.getClassLoader());
		_in.readStringList(this.tags);
		this.dummy = _in.readByte() != 0;
		final int tmpPrivacy = _in.readInt();
		// -1 means null; any other value is an ordinal, so reordering the Privacy constants
		// changes how the number is read.
		this.privacy = tmpPrivacy == -1 ? null : Privacy.values()[tmpPrivacy];
		this.packedId = _in.readString(); // FIXME is this needed?
		this.orientation = _in.readInt();
		this.message = _in.readString();
		this.isPhotoOfTheDaySubmited = (_in.readByte() != 0);
		this.isPhotoOfTheDay = (_in.readByte() != 0);
		this.photoOfTheDayOn = _in.readLong();
		this.photoOfTheDayLikesCount = _in.readInt();

		// createTypedArray returns null when a null array was written.
		this.shareInfos = _in.createTypedArray(ShareInfo.CREATOR);
	}

	// ////////////////////////////////////////////////////
	// Parsers
	// ////////////////////////////////////////////////////
	// Tags //////////////////////////////////
	private void parseTags(final JsonParser jp) throws IOException {
		// The current token must be the array's START_ARRAY; the text of each element becomes one
		// tag.
		if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
			while (jp.nextValue() != JsonToken.END_ARRAY) {
				if (jp.hasCurrentToken()) {
					final String tag = jp.getText();
					this.tags.add(tag);
				} else {
					throw new UnexpectedResponseException("malformed json");
				}
			}
		} else {
			throw new UnexpectedResponseException("wrong json position");
		}
	}

	// Likes //////////////////////////////////
	private void parseLikes(final JsonParser jp) throws IOException {
		// only the last MAX_LIKES likes are kept
		final LinkedList<BCLike> likes = new LinkedList<BCLike>();

		// Non-object elements are ignored; with 9 like objects the list shrinks from the front to
		// likes 3 through 9.
		while (jp.nextValue() != JsonToken.END_ARRAY) {
			if (JsonToken.START_OBJECT == jp.getCurrentToken()) {
				final BCLike bcLike = new BCLike(jp);
				likes.add(bcLike);
				if (likes.size() > MAX_LIKES) {
					likes.remove(0);
				}
			}
		}

		// Appends to the likes list instead of replacing it.
		this.likes.addAll(likes);
	}

	// Shares /////////////////////////////////
	private static ShareInfo[] parseShares(final JsonParser jp) throws IOException {
		if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
			final ArrayList<ShareInfo> infos = new ArrayList<ShareInfo>();

			while (jp.nextValue() != JsonToken.END_ARRAY) {
				if (jp.hasCurrentToken()) {
					try {
						// A share whose type is not recognised raises BadTypeException and is
						// dropped without stopping the loop.
						ShareInfo shareInfo = ShareInfo.fromParser(jp);
						infos.add(shareInfo);
					} catch (ShareInfo.BadTypeException e) {
						// ignore
					}
				} else {
					throw new UnexpectedResponseException("malformed json");
				}
			}

			final ShareInfo[] shareInfos;
			// An empty array, or one where every share was dropped, gives null instead of a
			// zero-length array.
			if (infos.size() > 0) {
				shareInfos = new ShareInfo[infos.size()];
				infos.toArray(shareInfos);
			} else {
				shareInfos = null;
			}

			return shareInfos;
		} else {
			throw new UnexpectedResponseException("wrong json position");
		}
	}

	// ////////////////////////////////////////////////////
	// PARCELABLE
	// ////////////////////////////////////////////////////
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.id);
		dest.writeString(this.photo);
		dest.writeString(this.photoThumbnail);
		dest.writeInt(this.likesCount);
		dest.writeByte((byte) (this.userLike ? 1 : 0));
		dest.writeString(this.created_at);
		dest.writeString(this.updated_at);
		dest.writeValue(this.actor);
		dest.writeList(this.likes);
		dest.writeStringList(this.tags);
		dest.writeByte((byte) (this.dummy ? 1 : 0));
		// Privacy is stored as its ordinal, or -1 for null, to match the Parcel constructor.
		dest.writeInt(this.privacy == null ? -1 : this.privacy.ordinal());
		dest.writeString(this.packedId); // FIXME is this needed?
		dest.writeInt(this.orientation);
		dest.writeString(this.message);
		dest.writeByte((byte) (this.isPhotoOfTheDaySubmited ? 1 : 0));
		dest.writeByte((byte) (this.isPhotoOfTheDay ? 1 : 0));
		dest.writeLong(this.photoOfTheDayOn);
		dest.writeInt(photoOfTheDayLikesCount);

		// writeTypedArray accepts a null array, which reads back as null.
		dest.writeTypedArray(shareInfos, flags);
	}

	// ////////////////////////////////////////////////////
	// CREATOR
	// ////////////////////////////////////////////////////
	public static Parcelable.Creator<BCCard> CREATOR = new Parcelable.Creator<BCCard>() {
		@Override
		public BCCard createFromParcel(final Parcel source) {
			return new BCCard(source);
		}

		@Override
		public BCCard[] newArray(final int size) {
			return new BCCard[size];
		}
	};

	// ////////////////////////////////////////
	// ENUMS
	// ////////////////////////////////////////
	public enum Privacy {
		PRIVACY_PRIVATE, PRIVACY_FRIENDS, PRIVACY_PUBLIC
	}
}
