/*
 * Shows the activity feed in a list and refetches it when the view is created, on resume, and
 * whenever a push-received broadcast arrives. requestUpdate is the single entry point, and the
 * getEventsTask field ensures at most one fetch runs at a time until the callback clears it. The
 * progress indicator appears only while the list is still empty. Every finished fetch, successful
 * or not, hides the indicator and notifies MainActivity.
 */
package mobi.fenririx.mobile.ui.events;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.auth.LoggedInChanged;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.valentine.R;

public class EventsSegment extends UiSegment {
	/**
	 * Non-null while a fetch is in flight; it also serves as the guard against overlapping
	 * requests.
	 */
	private GetEventsTask getEventsTask;
	private ListAdapter adapter;
	private View progress;

	@Override
	protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.events_segment, null);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		this.progress = view.findViewById(R.id.progress);
		ListView list = (ListView) view.findViewById(R.id.list);
		adapter = new ListAdapter(getActivity());
		list.setAdapter(adapter);

		requestUpdate();

		IntentFilter intentFilter = new IntentFilter("mobi.fenririx.mobile.common.GcmIntentService.PUSH_RECEIVED");
		context.registerReceiver(pushReceivedBroadcastReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (getActivity() != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException if the receiver is not
				// registered, and that case is swallowed here.
				getActivity().unregisterReceiver(pushReceivedBroadcastReceiver);
			} catch (IllegalArgumentException e) {
				// Do nothing
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		requestUpdate();
	}

	private void requestUpdate() {
		// Nothing starts while a fetch is pending or before a view exists, since the callback
		// touches progress and adapter.
		if (this.getEventsTask == null && getView() != null) {
			Auth auth = App.getAuthStatic();
			if (auth.isLoggedIn()) {
				this.getEventsTask = new GetEventsTask();
				this.getEventsTask.execute(getEventsTaskCallback);

				// Existing rows stay visible during a refresh; only a blank list shows the
				// spinner.
				if (adapter.isEmpty()) {
					progress.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void clearNotifications() {
		Activity activity = getActivity();
		if (activity instanceof MainActivity) {
			((MainActivity)activity).onEventUpdate();
		}
	}

	private final BroadcastReceiver pushReceivedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (EventsSegment.this.getView() != null){
				requestUpdate();
			}
		}
	};

	private Handler<LoggedInChanged> loggedInListener = new Handler<LoggedInChanged>(LoggedInChanged.class) {
		@Override
		protected void handle(LoggedInChanged message) {
			// Only a change to logged-in triggers a fetch; logging out leaves the list as it is.
			if (message.isLoggedIn) {
				requestUpdate();
			}
		}
	};

	private CallbackAsyncTask.Callback<List<EventData>> getEventsTaskCallback = new CallbackAsyncTask.Callback<List<EventData>>() {
		@Override
		public void onFinish(CallbackAsyncTask<List<EventData>> task, List<EventData> result, Throwable throwable) {
			// Cleared first so a later requestUpdate can start a new fetch whatever happens below.
			getEventsTask = null;
			progress.setVisibility(View.INVISIBLE);

			if (throwable == null) {
				if (adapter != null) {
					adapter.setData(result);
				}
			} else {
				Log.e(throwable);
			}


			// Reached on both success and failure, so MainActivity is told after every completed
			// fetch.
			clearNotifications();
		}
	};
}
