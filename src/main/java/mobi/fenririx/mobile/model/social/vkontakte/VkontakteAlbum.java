package mobi.fenririx.mobile.model.social.vkontakte;

import java.io.Serializable;

/**
 * A VKontakte photo album; passed to the album's photo screen as an extra.
 */
public class VkontakteAlbum implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	public int count;
	/** The id of the cover photo, null when the album has none. */
	public String coverPhotoId;
	public String coverPhotoUrl;
}
