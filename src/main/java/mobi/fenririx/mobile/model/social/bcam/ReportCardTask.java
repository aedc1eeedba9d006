/*
 * Reports one card by POSTing to the card's report endpoint. The no-argument execute() runs it
 * with its own callback, which shows a success toast or logs the error at debug level.
 */
package mobi.fenririx.mobile.model.social.bcam;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.ui.common.CustomToast;
import mobi.fenririx.valentine.R;

public class ReportCardTask extends CallbackAsyncTask<Void> {
	private final BCCard feedItem;

	private CallbackAsyncTask.Callback<Void> callback = new Callback<Void>() {
		@Override
		public void onFinish(CallbackAsyncTask<Void> task, Void result, Throwable throwable) {
			if (throwable == null) {
				CustomToast.create(App.context(), R.string.sendReport_success).show();
			}
			else {
				Log.d("Report feed item exception: ", throwable);
			}
		}
	};

	public ReportCardTask(final BCCard feedItem) {
		this.feedItem = feedItem;
	}

	/**
	 * Callers who need their own handling can still pass a callback to the inherited execute.
	 */
	public void execute() {
		execute(callback);
	}


	@Override
	protected Void doTask() throws Exception {
		// No phantom login is done here, unlike the like and follow tasks.
		final String url = "https://photos.example/api/v4/cards/" + feedItem.id + "/report";
		final ApiResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>();

		App.getHttpClient().executePost(url, responseHandler);
		return null;
	}
}
