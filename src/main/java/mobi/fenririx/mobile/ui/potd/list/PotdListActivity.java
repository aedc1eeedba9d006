/*
 * Shows the photos of the day for one date in a grid below a top panel with a back button.
 * onCreate wires a PotdDataSource for the date from the intent into a PhotoGridSegment, using one
 * ListAdapter as both its list adapter and its data interface. It then places the segment's view
 * into the content area and sets a title that reflects the date.
 */
package mobi.fenririx.mobile.ui.potd.list;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.grid.PhotoGridSegment;
import mobi.fenririx.valentine.R;

public class PotdListActivity extends BcamDefaultActivity {

	public static final String EXTRA_DATE = "date";
	private String date;
	private PotdDataSource potdDataSource;
	
	private View.OnClickListener onBackClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finishWithAnimation();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_top_panel_activity);
		findViewById(R.id.backButton).setOnClickListener(onBackClickListener);
		
		date = getIntent().getStringExtra(EXTRA_DATE); // null mean "today"
		
		potdDataSource = new PotdDataSource();
		potdDataSource.setDate(date);
		PhotoGridSegment segment = new PhotoGridSegment(potdDataSource);
		ListAdapter listAdapter = new ListAdapter(this);
		segment.setListAdapter(listAdapter);
		segment.setAdapterDataInterface(listAdapter);
		segment.setDecoratorAdapterType(PhotoGridSegment.DecoratorAdapterType.SHOWCASE);
		addSegment(segment);
		
		ViewGroup contentPlaceHolder = (ViewGroup) findViewById(R.id.content);

		View view = segment.createView(this, getLayoutInflater(), contentPlaceHolder);
		contentPlaceHolder.addView(view);
		
		// changing title
		String titleString = getTitleString();
		TextView titleTextView = (TextView) findViewById(R.id.default_title);
		titleTextView.setText(titleString);
	}
	
	/**
	 * Example: "yesterday" shows the localized yesterday title, any other non-null value is shown
	 * as is, and null shows the today title.
	 */
	private String getTitleString() {
		String titleString;
		if ("yesterday".equals(date)) {
			titleString = getResources().getString(R.string.potdListActivity_title_yesterday);
		} else if (date != null) {
			titleString = date;
		} else {
			titleString = getResources().getString(R.string.potdListActivity_title_today);
		}
		return titleString;
	}

}
