/*
 * Shows the gift-sent screen and passes clicks on its continue-playing and go-to-top buttons to an
 * optional listener.
 */
package mobi.fenririx.mobile.ui.game_of_likes.push;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.valentine.R;

public class GiftSentSegment extends UiSegment {

	public static interface onButtonClickListener {
		void onContinuePlayingClick();
		void onGoToTheTopClick();
	}
	
	/**
	 * Read at click time, so the listener can be set before or after the view is created. Clicks
	 * while it is null do nothing.
	 */
	private onButtonClickListener onButtonClickListener;

	private OnClickListener onContinuePlayingClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (onButtonClickListener != null) {
				onButtonClickListener.onContinuePlayingClick();
			}
		}
	};
	private OnClickListener onGoToTopClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (onButtonClickListener != null) {
				onButtonClickListener.onGoToTheTopClick();
			}
		}
	};

	public void setOnButtonClickListener(onButtonClickListener onButtonClickListener) {
		this.onButtonClickListener = onButtonClickListener;
	}
	
	@Override
	protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.game_gift_sent_segment, container, false);
	}
	
	@Override
	protected void onViewCreated(Context context, View view) {
		// The two click listeners are fields that look up onButtonClickListener on each click, so
		// the buttons follow later changes to that listener.
		findViewById(R.id.continue_playing).setOnClickListener(onContinuePlayingClickListener);
		findViewById(R.id.go_to_top).setOnClickListener(onGoToTopClickListener);
	}
	
}
