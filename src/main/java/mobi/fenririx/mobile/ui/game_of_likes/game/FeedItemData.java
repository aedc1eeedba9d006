/*
 * Plain holder pairing a BCCard with a file path; both fields are public and mutable.
 */
package mobi.fenririx.mobile.ui.game_of_likes.game;

import mobi.fenririx.mobile.model.social.bcam.BCCard;

class FeedItemData {
	public String filePath;
	public BCCard feedItem;
}
