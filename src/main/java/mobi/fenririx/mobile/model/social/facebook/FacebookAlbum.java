package mobi.fenririx.mobile.model.social.facebook;

import java.io.Serializable;

/**
 * A Graph API photo album of the user; passed to the album's photo screen as an extra.
 */
public class FacebookAlbum implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	public int count;
	/** The id of the cover photo, null when the album has none. */
	public String coverPhotoId;
}
