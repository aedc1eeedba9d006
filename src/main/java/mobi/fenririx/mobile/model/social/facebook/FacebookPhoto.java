package mobi.fenririx.mobile.model.social.facebook;

/**
 * A Graph API photo: its id and the URL of the full picture.
 */
public class FacebookPhoto {

	public String id;
	public String source;
}
