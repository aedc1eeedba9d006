/*
 * Carries a tapped card and its photo file path to click listeners.
 */
package mobi.fenririx.mobile.ui.feed;

import mobi.fenririx.mobile.model.social.bcam.BCCard;

public class FeedItemData {
	public BCCard feedItem;
	public String filePath;
}
