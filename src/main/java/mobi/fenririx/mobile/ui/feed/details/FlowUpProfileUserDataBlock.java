/*
 * Morphs a profile block between an expanded layout (large centred avatar, name with badges below)
 * and a compact bar (small avatar, name only, small icon on the right). onLayout computes start
 * and end geometry for each child. updateViews interpolates between them by position, where 0 is
 * expanded and 1 compact, and drawChild fades the badges out and the small icon in along the same
 * value. setScroll maps a scroll offset to that position.
 */
package mobi.fenririx.mobile.ui.feed.details;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.fenririx.common.Ui;
import mobi.fenririx.common.ui.LayoutUtils;
import mobi.fenririx.mobile.ui.achievements.ThreeBadgesView;
import mobi.fenririx.valentine.R;

public class FlowUpProfileUserDataBlock extends ViewGroup {

	private final ImageView avatar;
	private final TextView userName;
	private final ThreeBadgesView badges;
	private final ImageView smallIcon;
	
	/**
	 * avatarRectEnd holds the compact avatar bounds, avatarRectStart the expanded ones, and
	 * avatarRect is reused for each interpolated result.
	 */
	private final Rect avatarRectEnd = new Rect();
	private final Rect avatarRectStart = new Rect();
	private final Rect avatarRect = new Rect();
	private int userNameLeftStart;
	private int userNameLeftEnd;
	private int badgesLeftStart;
	private int badgesLeftEnd;
	private int userNameTopStart;
	private int userNameTopEnd;
	private int badgesTopStart;
	private int badgesTopEnd;
	
	/**
	 * 0 is fully expanded and 1 fully compact; it starts compact.
	 */
	private float position = 1;

	private final int avatarSize;
	private final int avatarMarginLeft;
	private final int avatarMarginRight;
	
	private final int closedModeHeight;
	private final int smallAvatarSize;
	private final int smallAvatarMarginLeft;
	private final int smallIconMarginRight;
	private final int userNameMarginRight;
	
	public FlowUpProfileUserDataBlock(Context context) {
		super(context);
		avatar = new ImageView(context);
		avatar.setId(R.id.avatar);
		addView(avatar);
		userName = new TextView(context);
		userName.setId(R.id.userName);
		userName.setSingleLine();
		userName.setTextAppearance(context, R.style.feed_author_name);
		addView(userName);
		badges = new ThreeBadgesView(context, null);
		badges.setId(R.id.badges);
		addView(badges);
		smallIcon= new ImageView(context);
		smallIcon.setImageResource(R.drawable.board_2_profile);
		addView(smallIcon);
		
		Resources resources = context.getResources();
		avatarSize = resources.getDimensionPixelSize(R.dimen.profile_header_avatar_size);
		avatarMarginLeft = resources.getDimensionPixelSize(R.dimen.profile_header_avatar_margin_left);
		avatarMarginRight = resources.getDimensionPixelSize(R.dimen.profile_header_avatar_margin_right);
		closedModeHeight = resources.getDimensionPixelSize(R.dimen.profile_header_closed_mode_height);
		smallAvatarSize = resources.getDimensionPixelSize(R.dimen.profile_header_closed_mode_avatar_size);
		smallAvatarMarginLeft = resources.getDimensionPixelSize(R.dimen.profile_header_closed_mode_avatar_margin_left);
		smallIconMarginRight = resources.getDimensionPixelSize(R.dimen.profile_header_small_icon_right_margin);
		userNameMarginRight = resources.getDimensionPixelSize(R.dimen.profile_header_user_name_margin_right);
	}

	public void setScroll(float scroll) {
		// Example: height 300 and closedModeHeight 100 give maxScroll 400, so scroll 100 yields
		// (400 - 100) / 400 = 0.75. Scroll 0 is compact, scroll 400 or more is expanded, and a
		// zero range stays compact.
		int maxScroll = (2 * (getHeight() - closedModeHeight));
		float positionCandidate;
		if (maxScroll != 0) {
			positionCandidate = (maxScroll - scroll) / maxScroll;
		} else {
			positionCandidate = 1;
		}
		if (positionCandidate > 1) {
			positionCandidate = 1;
		}
		if (positionCandidate < 0) {
			positionCandidate = 0;
		}
		setPosition(positionCandidate);
	}
	
	private void setPosition(float position) {
		if (this.position != position) {
			this.position = position;
			updateViews();
		}
	}
	
	/**
	 * Each coordinate is start + (end - start) * position rounded to whole pixels; a name left of
	 * 120 at start and 60 at end gives 90 at position 0.5. It relies on onLayout having filled the
	 * start and end fields.
	 */
	private void updateViews() {
		float userNameTopFloat	  	= userNameTopStart	+ (userNameTopEnd	- userNameTopStart) * position;
		int userNameTopInt 			= Math.round(userNameTopFloat);			
		Ui.moveViewVerticallyTo(userName, userNameTopInt);

		float userNameLeftFloat	  	= userNameLeftStart	+ (userNameLeftEnd	- userNameLeftStart) * position;
		int userNameLeftInt 		= Math.round(userNameLeftFloat);
		Ui.moveViewHorizontallyTo(userName, userNameLeftInt);
		
		float badgesTopFloat	  	= badgesTopStart	+ (badgesTopEnd	- badgesTopStart) * position;
		int badgesTopInt 			= Math.round(badgesTopFloat);			
		Ui.moveViewVerticallyTo(badges, badgesTopInt);

		float badgesLeftFloat	  	= badgesLeftStart	+ (badgesLeftEnd	- badgesLeftStart) * position;
		int badgesLeftInt 			= Math.round(badgesLeftFloat);			
		Ui.moveViewHorizontallyTo(badges, badgesLeftInt);

		
		float avatarLeft 	= avatarRectStart.left	+ (avatarRectEnd.left	- avatarRectStart.left)		* position;
		float avatarTop 	= avatarRectStart.top	+ (avatarRectEnd.top	- avatarRectStart.top) 		* position;
		// Width and height are interpolated too, so the avatar shrinks as it moves toward the
		// compact corner.
		float avatarWidth 	= avatarRectStart.width()+ (avatarRectEnd.width()- avatarRectStart.width())	* position;
		float avatarHeight	= avatarRectStart.height()+ (avatarRectEnd.height() - avatarRectStart.height()) * position;
		
		int avatarLeftInt	= Math.round(avatarLeft);
		int avatarTopInt	= Math.round(avatarTop);
		int avatarWidthInt	= Math.round(avatarWidth);
		int avatarHeightInt	= Math.round(avatarHeight);
		
		avatarRect.set(avatarLeftInt, avatarTopInt, avatarLeftInt + avatarWidthInt, avatarTopInt + avatarHeightInt);
		
		Ui.layout(avatar, avatarRect);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured first so onLayout can read their measured sizes.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = (r - l);
		int height = (b - t);
		
		// The small avatar is centred vertically in the closed-mode bar, and the large one in the
		// full height.
		int smallAvatarTop = ((closedModeHeight - smallAvatarSize) / 2);
		Ui.setRect(avatarRectEnd, smallAvatarMarginLeft, smallAvatarTop, smallAvatarSize, smallAvatarSize);

		int avatarTop = ((height - avatarSize) / 2);
		Ui.setRect(avatarRectStart, avatarMarginLeft, avatarTop, avatarSize, avatarSize);

		userNameLeftStart = avatarRectStart.right + avatarMarginRight;
		userNameLeftEnd = avatarRectEnd.right + avatarMarginRight;

		// The name and badges form one stacked block, centred beside the large avatar.
		int userNameBlockHeight = badges.getMeasuredHeight() + userName.getMeasuredHeight();
		
		userNameTopStart = avatarRectStart.top + (avatarRectStart.height() - userNameBlockHeight)/2;
		// In compact mode the name alone is centred in the bar, since the badges are faded out
		// there.
		userNameTopEnd = (closedModeHeight - userName.getMeasuredHeight())/2;

		// The name is clipped so it ends userNameMarginRight before the right edge.
		int userNameRight = Math.min(userNameLeftStart + userName.getMeasuredWidth(), width - userNameMarginRight);
		int userNameLeft = userNameLeftStart;
		int userNameBottom = userNameTopStart + userName.getMeasuredHeight();
		userName.layout(userNameLeft, userNameTopStart, userNameRight, userNameBottom);
		
		badgesLeftStart = userNameLeftStart;
		badgesLeftEnd = userNameLeftEnd; 
		badgesTopEnd = userNameTopEnd + userName.getHeight();
		badgesTopStart = userNameBottom;
		// Name and badges are laid out at their start positions; updateViews below then moves them
		// to the current position.
		LayoutUtils.layoutChild(badges, badgesLeftStart, userNameBottom);
		
		int smallIconLeft = width - smallIconMarginRight - smallIcon.getMeasuredWidth();
		int smallIconTop = (closedModeHeight - smallIcon.getMeasuredHeight())/2;
		LayoutUtils.layoutChild(smallIcon, smallIconLeft, smallIconTop);
		
		
		// Applies the current position at once, so a layout pass never leaves children drawn at
		// their start geometry.
		updateViews();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more;
		if (child == badges) {
			canvas.save();
    		// Badges draw into an offscreen layer with alpha (1 - position) * 255, so they are
    		// opaque when expanded and invisible when compact; position 0.25 gives 191.
    		int alphaInt = Math.round((1 - position) * 255);
			canvas.saveLayerAlpha(badges.getLeft(), badges.getTop(), badges.getRight(), badges.getBottom(), alphaInt, Canvas.ALL_SAVE_FLAG);
    		more = super.drawChild(canvas, child, drawingTime);
    		// Two restores match the save and the saveLayerAlpha above; the small icon below uses
    		// the reverse alpha.
    		canvas.restore();
    		canvas.restore();
		} else	if (child == smallIcon) {
			canvas.save();
    		int alphaInt = Math.round((position) * 255);
			canvas.saveLayerAlpha(smallIcon.getLeft(), smallIcon.getTop(), smallIcon.getRight(), smallIcon.getBottom(), alphaInt, Canvas.ALL_SAVE_FLAG);
    		more = super.drawChild(canvas, child, drawingTime);
    		canvas.restore();
    		canvas.restore();
		} else {
			more = super.drawChild(canvas, child, drawingTime);
		}
		
		return more;
	}
}
