/*
 * Inflates the profile_header layout into itself and replaces whatever sits in its
 * user_data_block_container with a FlowUpProfileUserDataBlock that fills it. Scroll offsets are
 * passed straight to that block, which moves its avatar, name and badges to match.
 */
package mobi.fenririx.mobile.ui.feed.details;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import mobi.fenririx.valentine.R;

public class FlowUpProfileHeader extends RelativeLayout {

	private final FlowUpProfileUserDataBlock userDataBlock;
	
	public FlowUpProfileHeader(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.profile_header, this, true);
		RelativeLayout userDataBlockContainer = (RelativeLayout) findViewById(R.id.user_data_block_container);
		userDataBlock = new FlowUpProfileUserDataBlock(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		userDataBlockContainer.removeAllViews();
		userDataBlockContainer.addView(userDataBlock, layoutParams);
	}
	
	public void setScroll(float scroll) {
		userDataBlock.setScroll(scroll);
	}
}
