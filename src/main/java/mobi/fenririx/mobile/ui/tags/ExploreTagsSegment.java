/*
 * Shows the tag explore screen: a pull-to-refresh list fed by ExploreTagsListAdapter, a loading
 * indicator and a tap-to-retry connection-lost view. onViewCreated wires these up and calls
 * doUpdate, which runs at most one ExploreTagsLoadFeedTask at a time. The task's callback turns
 * the result into TagLine rows, gives them to the adapter and resets the loading state.
 * Pull-to-refresh and the retry view both go through doRefresh, and the search row's listeners
 * open the tagged-photos screen for the typed tag.
 */
package mobi.fenririx.mobile.ui.tags;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;
import mobi.fenririx.mobile.ui.gallery.TabCompatiblePage;
import mobi.fenririx.valentine.R;

public final class ExploreTagsSegment extends UiSegment implements TabCompatiblePage{

	private AbsListView.OnScrollListener onListScrollListener;

	@Override
	public void setOnListScrollListener(AbsListView.OnScrollListener onScrollListener) {
		this.onListScrollListener = onScrollListener;
	}

	/**
	 * In dips; converted to pixels and added to the list's top padding only in onViewCreated, so
	 * it must be set before the view is created.
	 */
	private float contentPadding;

	@Override
	public void setContentTopPadding(float paddingDips) {
		this.contentPadding = paddingDips;
	}

	@Override
	protected View onCreateView(Context context, LayoutInflater layoutInflater, ViewGroup container) {
		return layoutInflater.inflate(R.layout.tags_explore_segment, null);
	}

	private DialogInterface.OnClickListener onConfirmOpenSettingsListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent i = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			// Positive button of the offline dialog: opens the system wireless settings, then
			// closes the dialog.
			getActivity().startActivity(i);
			dialog.dismiss();
		}
	};

	/**
	 * Attached to the list once; it forwards to whichever outside listener is set when each event
	 * arrives, so that listener can be swapped or cleared at any time.
	 */
	private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (onListScrollListener != null) {
				onListScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (onListScrollListener != null) {
				onListScrollListener.onScrollStateChanged(view, scrollState);
			}
		}
	};

	private PullToRefreshBase.OnRefreshListener<ListView> onPullToRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			doRefresh(true);
		}
	};

	@Override
	protected void onViewCreated(Context context, View view) {
		pullToRefresh = (PullToRefreshListView)view.findViewById(R.id.feed_pullToRefresh);
		pullToRefresh.setOnRefreshListener(onPullToRefreshListener);
		// Pulling stays off until the first load finishes; the load callback turns it on.
		pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);

		ListView list = pullToRefresh.getRefreshableView();
		list.setPadding(
				list.getPaddingLeft(),
				list.getPaddingTop()+Ui.toPixels(context, contentPadding),
				list.getPaddingRight(),
				list.getPaddingBottom()
				);

		list.setCacheColorHint(0);
		list.setDivider(null);
		list.setSelector(android.R.color.transparent);
		list.setScrollingCacheEnabled(false);

		listAdapter = new ExploreTagsListAdapter(this.getActivity());
		// Set before setAdapter so both listeners exist when the adapter first inflates the search
		// row, the only time it reads them.
		listAdapter.setOnTagEditorActionListener(onTagEditorActionListener);
		listAdapter.setOnEditTextActionButtonClickListener(onEditTextActionButtonClickListener);
		list.setAdapter(listAdapter);

		feedLoadingProgress = view.findViewById(R.id.progressLayout);

		connectionLostLayout = view.findViewById(R.id.connectionLostLayout);
		connectionLostLayout.setOnClickListener(retryClickListener);

		list.setOnScrollListener(onScrollListener);

		doUpdate();
	}

	private void doUpdate() {
		// Does nothing without a view or while a load runs, so repeated refresh requests never
		// start parallel tasks.
		if (getView() == null) {
			return;
		}

		if (loadTagsFeedTask != null) {
			// still running
			return;
		}

		// Initial update
		if (listAdapter.getCount() <= 2)
		{
			// A count of 2 or less means only the search and favorites rows exist, so the
			// full-screen progress replaces the retry view; with data loaded, the list stays
			// visible and pull-to-refresh is enabled instead.
			connectionLostLayout.setVisibility(View.INVISIBLE);
			feedLoadingProgress.setVisibility(View.VISIBLE);
			pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
		}
		else 
		{
			feedLoadingProgress.setVisibility(View.INVISIBLE);
			pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			pullToRefresh.setRefreshing(false);
		}

		loadTagsFeedTask = new ExploreTagsLoadFeedTask();
		loadTagsFeedTask.execute(loadTagsFeedTaskCallback);
	}

	private void doRefresh(boolean manually) {
		// The offline warning appears only for refreshes the user started; the update is attempted
		// either way.
		if (manually && !App.context().isOnline()) {
			AlertDialog alertDialog = new AlertDialog(getActivity());
			alertDialog.setMessage(R.string.connectionLost);
			alertDialog.setPositiveButton(R.string.dialog_openSettingsButton, onConfirmOpenSettingsListener);
			alertDialog.setNegativeButton(R.string.dialog_cancelButton, null);
			alertDialog.show();
		}
		doUpdate();
	}

	private PullToRefreshListView pullToRefresh;
	private ExploreTagsListAdapter listAdapter;
	private ExploreTagsLoadFeedTask loadTagsFeedTask;
	private View feedLoadingProgress;
	private View connectionLostLayout;

	private final View.OnClickListener retryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doRefresh(true);
		}
	};

	private final CallbackAsyncTask.Callback<List<ExploreTagsLoadFeedTask.TagsFeedItem>> loadTagsFeedTaskCallback = new CallbackAsyncTask.Callback<List<ExploreTagsLoadFeedTask.TagsFeedItem>>() {
		@Override
		public void onFinish(CallbackAsyncTask<List<ExploreTagsLoadFeedTask.TagsFeedItem>> task, List<ExploreTagsLoadFeedTask.TagsFeedItem> result, Throwable error) {
			if (error == null) {
				List<ExploreTagsListAdapter.TagLine> items = new ArrayList<ExploreTagsListAdapter.TagLine>();
				// Only sortOrder, tag and cardsTotal are copied, and the cards are dropped; the
				// int sortOrder widens to TagLine's long.
				for (ExploreTagsLoadFeedTask.TagsFeedItem tagsFeedItem : result) {
					ExploreTagsListAdapter.TagLine tagLine = new ExploreTagsListAdapter.TagLine();
					tagLine.sortOrder = tagsFeedItem.sortOrder;
					tagLine.tag = tagsFeedItem.tag;
					tagLine.totalCount = tagsFeedItem.cardsTotal;
					items.add(tagLine);
				}
				listAdapter.setData(items);
			} else {
				Log.e(error);
				// The retry view appears only when nothing has loaded yet; after a failed refresh,
				// the earlier data stays on screen.
				if (listAdapter.getCount() <= 2) {
					connectionLostLayout.setVisibility(View.VISIBLE);
				}
			}
			// Cleared on both paths so that doUpdate can start the next load.
			loadTagsFeedTask = null;
			feedLoadingProgress.setVisibility(View.INVISIBLE);
			pullToRefresh.onRefreshComplete();
			// After the first load, whether it succeeded or failed, pull-to-refresh is switched
			// on.
			if (pullToRefresh.getMode() == PullToRefreshBase.Mode.DISABLED) {
				pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
	};
	
	private TextView.OnEditorActionListener onTagEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			String value = v.getText().toString();
			// Returns true to consume the action only when text was entered; an empty box leaves
			// the action to default handling.
			if (Utils.isNotEmpty(value)) {
				openTagActivity(value);
				return true;
			} else {
				return false;
			}
		}
	};
	
	private View.OnClickListener onEditTextActionButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Null until the adapter has inflated the search row, and nothing happens then.
			EditText edit = listAdapter.getEditTag();
			if (edit != null) {
				openTagActivity(edit.getText().toString());
			}
		}
	};

	private void openTagActivity(String value) {
		// Empty text opens nothing; otherwise the text goes in the TAG extra, as the adapter does
		// for a tapped tag.
		if (Utils.isNotEmpty(value)) {
			Intent intent = new Intent(this.getActivity(), TopTaggedPhotosActivity.class);
			intent.putExtra("TAG", value);
			Activities.startActivity(this.getActivity(), intent);
		}
	}
}
