/*
 * A profile segment whose header is a FlowUpProfileHeader, so setScroll can cast the header and
 * forward scroll offsets to it.
 */
package mobi.fenririx.mobile.ui.feed.details;

import android.content.Context;
import android.view.View;

import mobi.fenririx.mobile.ui.profile.ProfileOfRandomUserSegment;

public class FlowUpProfileSegment extends ProfileOfRandomUserSegment {
	
	@Override
	protected View createHeader(Context context) {
		return new FlowUpProfileHeader(context);
	}
	
	public void setScroll(float scroll) {
		FlowUpProfileHeader header = (FlowUpProfileHeader) getHeader();
		header.setScroll(scroll);
	}
}
