/*
 * Shows a user's liked cards in a photo grid under a titled top panel, and opens the detail screen
 * when a cell is tapped. onCreate requires a user id extra, builds a UserLikesDataSource for it,
 * wraps that in a PhotoGridSegment registered through addSegment, and places the segment's view in
 * the layout's content container. A tap collects the data of every grid item as BCCard objects and
 * passes them, trimmed by FeedDetailsActivity.limitItems around the tapped card, to the detail
 * activity along with the tapped card.
 */
package mobi.fenririx.mobile.ui.profile.likes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.grid.ListItem;
import mobi.fenririx.mobile.ui.common.grid.PhotoGridSegment;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.valentine.R;

public class UserLikesActivity extends BcamDefaultActivity {

	public static final String EXTRA_USER_ID = "user_id";

	private String userId;

	private PhotoGridSegment.OnItemClickListener onItemClickListener = new PhotoGridSegment.OnItemClickListener() {

		// The casts rely on every grid item carrying a BCCard as its data, which
		// UserLikesDataSource sets when it builds the items.
		public void onItemClick(Object data, PhotoGridSegment photoGridSegment) {
			BCCard feedItem = (BCCard) data;
			Intent intent = new Intent(UserLikesActivity.this, FeedDetailsActivity.class);
			// The Parcelable cast selects the putExtra overload that stores the card as a
			// parcelable extra.
			intent.putExtra("feed_item", (Parcelable) feedItem);

			List<ListItem> listItems = photoGridSegment.getListItems();
			ArrayList<BCCard> feedItems = new ArrayList<BCCard>();
			for (ListItem listItem : listItems) {
				BCCard feedItemIterated = (BCCard) listItem.getData();
				feedItems.add(feedItemIterated);
			}
			intent.putExtra("feed_items", FeedDetailsActivity.limitItems(feedItems, feedItem));

			Activities.startActivity(UserLikesActivity.this, intent);
		}
	};

	private View.OnClickListener onBackClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			UserLikesActivity.this.finishWithAnimation();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_top_panel_activity);

		ViewGroup content = (ViewGroup) findViewById(R.id.content);

		userId = getIntent().getStringExtra(EXTRA_USER_ID);

		// Without the extra there is nothing to load, so the screen fails at creation instead of
		// showing an empty grid.
		if (userId == null) {
			throw new IllegalArgumentException();
		}

		UserLikesDataSource dataSource = new UserLikesDataSource(userId);
		PhotoGridSegment photoGridSegment = new PhotoGridSegment(dataSource);
		photoGridSegment.setOnItemClickListener(onItemClickListener);

		addSegment(photoGridSegment);

		View contentView = photoGridSegment.createView(this, getLayoutInflater());

		// The grid fills the whole content container in both directions.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		content.addView(contentView, layoutParams);

		((TextView) findViewById(R.id.default_title)).setText(R.string.userLikesActivity_title);
		findViewById(R.id.backButton).setOnClickListener(onBackClickListener);
	}
}
