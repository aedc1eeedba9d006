package mobi.fenririx.mobile.model.social.instagram;

/**
 * One picture of the user's Instagram media: its media id and the URL of its standard resolution
 * image.
 */
public class InstagramPicture {

	public String id;
	public String standardResolution;
}
