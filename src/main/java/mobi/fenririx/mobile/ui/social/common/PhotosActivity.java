/*
 * Base screen for social photo grids: onCreate inflates the shared layout, wires the back button
 * and a grid scroll listener, and exposes the progress view, empty text and title to subclasses.
 * Subclasses hand in a PhotosGridAdapter through setGridAdapter, which also routes cell clicks to
 * onPictureClick, and override the empty hooks onScrolledToBottom, onPictureClick and
 * onSaveCardProgressDialogCancel. Dialog id SAVE_CARD_PROGRESS_DIALOG_ID builds a progress dialog
 * whose cancel reaches the last hook. Both the system back key and the back button leave with the
 * same fade-in and slide-right animation.
 */
package mobi.fenririx.mobile.ui.social.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.dialogs.ProgressDialog;

public abstract class PhotosActivity extends BcamDefaultActivity {

	public static final String EXTRA_ALBUM = "album";

	/**
	 * The only dialog id onCreateDialog knows; any other id yields a null dialog.
	 */
	protected static final int SAVE_CARD_PROGRESS_DIALOG_ID = 0;

	private TextView title;
	private TextView listEmptyText;
	private View progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_photos_activity);
		progress = findViewById(R.id.progress);

		title = (TextView) findViewById(R.id.title);
		listEmptyText = (TextView) findViewById(R.id.listEmptyText);

		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setOnScrollListener(onGridViewScrollListener);

		findViewById(R.id.backButton).setOnClickListener(onBackButtonClickListener);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;

		switch (id) {
		case SAVE_CARD_PROGRESS_DIALOG_ID:
			dialog = new ProgressDialog(this);
			dialog.setMessage(R.string.socialPhoto_loadingPhoto_dialog_message);
			dialog.setOnCancelListener(onSaveCardProgressDialogCancelListener);
			break;
		}

		return dialog;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after the finish so this animation replaces the default exit transition.
		overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
	}

	/**
	 * Must run after onCreate, since it looks up the grid inflated there; clicks arrive through
	 * the adapter's listener, not the GridView's own.
	 */
	protected void setGridAdapter(PhotosGridAdapter adapter) {
		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(adapter);

		adapter.setOnClickListener(onPictureClickListener);
	}

	/**
	 * Fires on every scroll callback while the end is near, so an override has to ignore repeat
	 * calls while a load is running.
	 */
	protected void onScrolledToBottom() {
	}

	protected View getProgress() {
		return progress;
	}

	protected TextView getListEmptyText() {
		return listEmptyText;
	}

	/**
	 * A new String overload that writes to the layout's title view, not the window title.
	 */
	protected void setTitle(String title) {
		this.title.setText(title);
	}

	protected void onSaveCardProgressDialogCancel() {
	}

	private final AbsListView.OnScrollListener onGridViewScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// starts loading slightly before the very last item is visible
			if (firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
				// For example 30 items, first visible 21 and 9 visible gives 30 >= 28; with fewer
				// than three items any scroll callback qualifies.
				onScrolledToBottom();
			}
		}
	};

	private final DialogInterface.OnCancelListener onSaveCardProgressDialogCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			onSaveCardProgressDialogCancel();
		}
	};

	private final View.OnClickListener onBackButtonClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			PhotosActivity.this.finish();
			PhotosActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
		}
	};

	/**
	 * Relays adapter clicks to the overridable onPictureClick hook.
	 */
	private AdapterView.OnItemClickListener onPictureClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onPictureClick(parent, view, position, id);
		}
	};

	protected void onPictureClick(AdapterView<?> parent, View view, int position, long id) {
	}
}
