package mobi.fenririx.mobile.ui.feed;

/**
 * One entry of the feed's dropdown menu: a title and the URL of its icon (may be null).
 */
class FeedDropdownMenuItem {
    public final String title;
    public final String iconUrl;

    public FeedDropdownMenuItem(String title, String iconUrl) {
        this.title = title;
        this.iconUrl = iconUrl;
    }
}
