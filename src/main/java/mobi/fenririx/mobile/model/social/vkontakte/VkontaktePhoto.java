package mobi.fenririx.mobile.model.social.vkontakte;

/**
 * A VKontakte photo with the URLs of its sizes; the larger ones may be null.
 */
public class VkontaktePhoto {

	public String id;
	public String src;
	public String srcBig;
	public String srcXbig;
	public String srcXxbig;
}
